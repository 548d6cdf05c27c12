package quaririx.com.venice.api.response

/**
 * A Sheets-style table: the rows, each a list of cells.
 */
class DefaultResponse(val values: List<List<String>>)
