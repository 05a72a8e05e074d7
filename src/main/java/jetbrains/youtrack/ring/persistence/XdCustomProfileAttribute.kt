package jetbrains.youtrack.ring.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.core.annotations.ApiProperty
import jetbrains.youtrack.core.annotations.ApiPropertyAccess
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

@ApiClass(disableExtensionPropertiesSearch = true)
@ApiJsDocIgnore
class XdCustomProfileAttribute(entity: Entity) : XdEntity(entity) {
  companion object : XdNaturalEntityType<XdCustomProfileAttribute>("CustomProfileAttribute", TransientStoreContainer) {
    override val compositeIndices = listOf(listOf(XdCustomProfileAttribute::user, XdCustomProfileAttribute::name))
  }

  var user: XdUser by xdParent(XdUser::customAttributes)

  @ApiProperty(access = ApiPropertyAccess(scope = ApiScope.WORKFLOW))
  var name by xdRequiredStringProp()

  var type by xdRequiredStringProp()

  @ApiProperty(access = ApiPropertyAccess(scope = ApiScope.WORKFLOW))
  var value: String? by xdStringProp()
}
