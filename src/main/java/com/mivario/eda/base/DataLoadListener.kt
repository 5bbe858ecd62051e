/*
 * Callbacks for a load's start, success and failure, each given the BaseController involved.
 */
package com.mivario.eda.base

interface DataLoadListener {
    fun onStarted(controller: BaseController<*,*>)
    fun onSucceeded(controller: BaseController<*,*>)
    fun onFailed(controller: BaseController<*,*>)
}
