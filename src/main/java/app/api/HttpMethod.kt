/*
 * Get puts callSync's parameters in the URL query; Post sends a form body.
 */
package app.api

enum class HttpMethod {
    Get,
    Post
}
