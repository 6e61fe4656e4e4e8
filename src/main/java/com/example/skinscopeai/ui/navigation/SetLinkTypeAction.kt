/*
 * Adapts LogiScopeViewModel.setLinkType to a (LinkType) -> Unit callback and passes the chosen
 * link type through unchanged.
 */
package com.example.skinscopeai.ui.navigation

import com.example.skinscopeai.core.LinkType
import com.example.skinscopeai.ui.LogiScopeViewModel

private class SetLinkTypeAction(private val viewModel: LogiScopeViewModel) : (LinkType) -> Unit {
    override fun invoke(linkType: LinkType) {
        viewModel.setLinkType(linkType)
    }
}
