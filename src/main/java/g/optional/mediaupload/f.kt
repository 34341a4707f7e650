package g.optional.mediaupload

/** The batch query's body. */
class f(val uuids: Array<String>)
