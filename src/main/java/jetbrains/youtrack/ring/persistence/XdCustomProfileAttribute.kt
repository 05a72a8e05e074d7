/*
 * Stores named, typed string attributes as children of a user, with extension accessors on XdUser.
 * Each attribute belongs to exactly one user through the customAttributes link. Annotations expose
 * name, value and both lookup functions to workflow scope.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiProperty
import jetbrains.youtrack.core.annotations.ApiPropertyAccess
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.xdChildren0_N
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

@ApiClass(disableExtensionPropertiesSearch = true)
@ApiJsDocIgnore
class XdCustomProfileAttribute(entity: Entity) : XdEntity(entity) {
  companion object : XdNaturalEntityType<XdCustomProfileAttribute>("CustomProfileAttribute", TransientStoreContainer) {
    /**
     * The composite index on user plus name makes an attribute name unique within one user, while
     * different users may reuse it.
     */
    override val compositeIndices = listOf(listOf(XdCustomProfileAttribute::user, XdCustomProfileAttribute::name))
  }

  /**
   * As an xdParent link, each attribute has one owning user.
   */
  var user: XdUser by xdParent(XdUser::customAttributes)

  @ApiProperty(access = ApiPropertyAccess(scope = ApiScope.WORKFLOW))
  var name by xdRequiredStringProp()

  /**
   * Unlike name and value, type carries no workflow annotation, so workflows cannot see it.
   */
  var type by xdRequiredStringProp()

  @ApiProperty(access = ApiPropertyAccess(scope = ApiScope.WORKFLOW))
  var value: String? by xdStringProp()
}

val XdUser.customAttributes: XdMutableQuery<XdCustomProfileAttribute> by xdChildren0_N(XdCustomProfileAttribute::user)

@ApiMethod(ApiScope.WORKFLOW)
@ApiJsDocIgnore
fun XdUser.getAttribute(name: String): String? = customAttributes.toList().firstOrNull { it.name == name }?.value

@ApiMethod(ApiScope.WORKFLOW)
@ApiJsDocIgnore
fun XdUser.getCustomAttribs(): Iterable<XdCustomProfileAttribute> = customAttributes.asIterable()
