package g.optional.mediaupload

/** The review request's body. */
class d(val imageToken: String, val image: c, val secureParams: Map<String, String>)
