package g.optional.mediaupload

/** The module's monitor settings, handed to the core's monitor at init. */
class l
