/*
 * Declares the view contract for anything that displays a TpgShowcaseArticle.
 */
package com.melvonix.tpg.common.android.view.article

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.tpg.domain.article.TpgShowcaseArticle

interface TpgShowcaseArticleViewProtocol : ViewProtocol<TpgShowcaseArticle>
