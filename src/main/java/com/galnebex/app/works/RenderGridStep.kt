/*
 * Passes the list to the activity's grid rendering and returns its result.
 */
package com.galnebex.app.works

suspend fun renderGridStep(activity: WorksActivity, list: List<WorksApi.Work>) = activity.renderGrid(list)
