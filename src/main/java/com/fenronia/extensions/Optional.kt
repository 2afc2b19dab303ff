package com.fenronia.extensions

/**
 * Applies [mapping] to the receiver if it is not null; otherwise returns null.
 */
inline fun <T,U> T?.map(mapping:(T)->U):U?{
    // The receiver's null check decides the result, so a mapping that returns null is
    // indistinguishable from a null receiver.
    return if(this != null) mapping(this) else null
}
