/*
 * Holds the table name, column names and CREATE and DROP statements for one SQLite table that
 * stores each row as an autoincrement integer key plus a JSON text column; init sets every value
 * once.
 */
package com.caltaren.app.sqlite.data

object VodColumns {
    private var idColumn: String
    private var jsonColumn: String
    private var tableName: String
    private var create: String
    private var drop: String

    val id: String
        get() = idColumn

    val json: String
        get() = jsonColumn

    val table: String
        get() = tableName

    val createTableCommand: String
        get() = create

    val dropTableCommand: String
        get() = drop

    init {
        idColumn = "_id"
        jsonColumn = "json"
        tableName = "vod"
        // Built from the private fields, so the statement always matches the exposed names.
        create =
            "CREATE TABLE " + tableName + " (" + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " + jsonColumn + " TEXT)"
        drop = "DROP TABLE IF EXISTS " + tableName
    }
}
