/*
 * Defines three attachment categories: image, document and audio.
 */
package net.lanmenex;

enum AttachmentKind {
    IMAGE, DOCUMENT, AUDIO
}
