/*
 * Declares the view contract for anything that displays an Article.
 */
package com.melvonix.tpg.common.android.view.article

import com.melvonix.firmament.view.ViewProtocol
import com.melvonix.tpg.packages.article.Article

interface ArticleViewProtocol : ViewProtocol<Article>
