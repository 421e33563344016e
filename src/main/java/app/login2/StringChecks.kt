package app.login2

internal object StringChecks {

    /**
     * Checks that a String is neither null nor empty
     * and does not contain spaces.
     *
     * @param string The string to check.
     * @return String validation state.
     */
    @JvmStatic
    fun isValid(string: String?): Boolean {
        return when {
            string.isNullOrEmpty() -> false
            // A single space fails; other whitespace such as tabs still passes.
            string.indexOf(' ') >= 0 -> false
            else -> true
        }
    }
}
