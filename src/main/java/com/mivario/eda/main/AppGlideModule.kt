/*
 * Registers the app's Glide module, which generates the GlideApp entry point.
 */
package com.mivario.eda.main

@com.bumptech.glide.annotation.GlideModule
class AppGlideModule : com.bumptech.glide.module.AppGlideModule() {
}
