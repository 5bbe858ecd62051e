/*
 * A main page section whose items list holds Social links.
 */
package com.mivario.eda.main.models

class SocialSection: Section<Social>()
