package ch.dorlavo.uxtest.services

/** A strategy to handle a conflict when a duplicate ID is detected upon
 *  importing the objects.
 */
enum class ImportStrategy {
    /** Overwrite the database completely and use the IDs from the original one.
     *
     *  This will also replace/override the user used, with the one used in
     *  the original database.
     */
    OVERWRITE_COMPLETELY,

    /** Drop new (overwritten) IDs and use the old ones instead.
     *
     *  This will replace the IDs of the measurements being imported to use
     *  the current last measurement's ID instead.
     */
    USE_CURRENT_USER_ID,

    /** Drop old (overwritten) IDs and use the new ones instead.
     *
     *  This will replace the IDs of the current measurements to use the
     *  ID used in the imported/new file.
     */
    USE_IMPORTED_USER_ID,

    /** This assumes that the same user is being used, so the old ID
     *  is used and appended with the new data being inserted.
     */
    MERGE_SAME_USER_ID,
}
