package jetbrains.youtrack.ring.persistence

import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.link.xdChildren0_N
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.toList

val XdUser.customAttributes: XdMutableQuery<XdCustomProfileAttribute> by xdChildren0_N(XdCustomProfileAttribute::user)

@ApiMethod(ApiScope.WORKFLOW)
@ApiJsDocIgnore
fun XdUser.getAttribute(name: String): String? = customAttributes.toList().firstOrNull { it.name == name }?.value

@ApiMethod(ApiScope.WORKFLOW)
@ApiJsDocIgnore
fun XdUser.getCustomAttribs(): Iterable<XdCustomProfileAttribute> = customAttributes.asIterable()
