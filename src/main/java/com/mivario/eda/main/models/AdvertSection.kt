/*
 * A section whose items are AdvertItem entries, shown one per pager page.
 */
package com.mivario.eda.main.models

class AdvertSection: Section<AdvertItem>()
