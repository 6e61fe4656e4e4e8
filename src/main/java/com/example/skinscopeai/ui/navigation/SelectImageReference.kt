/*
 * Exposes the view model's selectImage as a plain (Int) -> Unit callback.
 */
package com.example.skinscopeai.ui.navigation

import com.example.skinscopeai.ui.LogiScopeViewModel

internal fun selectImageReference(viewModel: LogiScopeViewModel): (Int) -> Unit = viewModel::selectImage
