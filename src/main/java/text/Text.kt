// Reads the MIME type of a data: URL: strip(substringAfter(url, "data:")) is what stands
// before the first ';' or ','.
package text

fun substringAfter(s: String, delimiter: String): String = s.substringAfter(delimiter)

fun strip(s: String): String = s.substringBefore(',').substringBefore(';')
