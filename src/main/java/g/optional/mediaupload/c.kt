package g.optional.mediaupload

/** The image that the review is asked for: its uri in the cloud store. */
class c(val isUri: Boolean, val uri: String)
