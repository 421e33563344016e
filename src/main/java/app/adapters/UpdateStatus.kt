/*
 * States that a PhotoAreaStorage record can carry, where Default is its starting value.
 */
package app.adapters

enum class UpdateStatus {
    Default,
    UpdateAvailable,
    EarlierAncestor,
    EarlierAncestorUpdateAvailable,
    PackageUpdateBug,
    Loading
}
