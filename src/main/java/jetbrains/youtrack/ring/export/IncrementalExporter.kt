/*
 * Pushes local YouTrack data to Hub in stages. First each injected RingService is updated. Then,
 * if Hub's permission query passes, metadata, key store and notification settings, trusted
 * certificates, and finally organizations through project roles are bulk-exported in a fixed
 * order. Each stage is wrapped by exceptionSafe, which logs failures and lets the next stage run,
 * and each step by shutdownSafe, which skips it once the application is shutting down.
 */
package jetbrains.youtrack.ring.export

import jetbrains.charisma.persistent.isReadonly
import jetbrains.youtrack.config.applicationStateHolder
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.ssl.XdKeyStorage
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.dto.ExportGroupHubDtoBuilder
import jetbrains.youtrack.ring.export.dto.ExportUserHubDtoBuilder
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.sync.service.RingService
import jetbrains.jetpass.client.Filter
import kotlinx.dnq.query.toList
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import javax.ws.rs.WebApplicationException

@Component
@LocalScoped
class IncrementalExporter {
    companion object : KLogging()

    /**
     * Spring injects every RingService bean here. Each one gets update() in the first stage, which
     * runs before the license check.
     */
    @Autowired
    lateinit var services: List<RingService>

    /**
     * All stages run inside one transactional block, in the order written, and returning from the
     * block ends the export early.
     */
    fun export() {
        transactional {
            if (isReadonly()) {
                logger.warn("YouTrack is readonly, skipping Hub export actions")
                // return@transactional leaves only the lambda, so no stage runs and no error is
                // raised.
                return@transactional
            }

            exceptionSafe {
                shutdownSafe {
                    logger.info("Exporting service data...")
                    // Service updates are attempted even when the license check below fails,
                    // because they come before it.
                    services.forEach { it.update() }
                }
            }

            // The check is not inside exceptionSafe, so an exception thrown by the Hub call leaves
            // export() instead of being logged here.
            if (!isHubLicenseValid()) {
                persistentLog.warn("Hub's license is invalid, skipping export actions")
                return@transactional
            }

            exceptionSafe {
                shutdownSafe {
                    logger.info("Exporting license, locale, logo info...")
                    hubAdapterFactory.getMetadataConfigAdapter().export(XdApplicationMetaData.get())
                }
            }

            exceptionSafe {
                shutdownSafe {
                    logger.info("Exporting email notification config...")
                    // Key store entries and notification config share one guard, so a key store
                    // failure also skips the notification config export.
                    hubAdapterFactory.getKeyStoreAdapter().bulkExport(XdKeyStorage.get().entries.toList())
                    hubAdapterFactory.getNotificationConfigAdapter().export(XdNotificationsConfig.get())
                }
            }

            exceptionSafe {
                shutdownSafe {
                    logger.info("Exporting trusted certificates...")
                    hubAdapterFactory.getTrustStoreAdapter().bulkExport(XdStorageEntry.all().toList())
                }
            }

            // These eight steps share one exceptionSafe, so the first one that throws skips all
            // that follow. For example, a failed project export also skips permissions, roles,
            // groups, users and project roles. shutdownSafe is checked again before each step.
            exceptionSafe {
                shutdownSafe {
                    logger.info("Exporting organizations...")
                    hubAdapterFactory.getOrganizationAdapter().bulkExport(XdOrganization.all().toList())
                }

                shutdownSafe {
                    logger.info("Exporting projects...")
                    hubAdapterFactory.getProjectAdapter().bulkExport(XdProject.all().toList())
                }

                shutdownSafe {
                    logger.info("Exporting permissions...")
                    // Permissions and default roles are exported from enum constants, not from
                    // stored entities.
                    hubAdapterFactory.getPermissionAdapter().bulkExport(Permission.values().asIterable())
                }

                shutdownSafe {
                    logger.info("Exporting default roles...")
                    hubAdapterFactory.getDefaultRoleAdapter().bulkExport(DefaultRole.values().asIterable())
                }

                shutdownSafe {
                    logger.info("Exporting roles...")
                    hubAdapterFactory.getRoleAdapter().bulkExport(XdRole.all().toList())
                }

                shutdownSafe {
                    logger.info("Exporting user groups...")
                    hubAdapterFactory.getGroupAdapter(ExportGroupHubDtoBuilder()).bulkExport(XdUserGroup.all().toList())
                }

                shutdownSafe {
                    logger.info("Exporting user accounts...")
                    hubAdapterFactory.getUserAdapter(ExportUserHubDtoBuilder()).bulkExport(XdUser.getAllUsers().toList())
                }

                shutdownSafe {
                    logger.info("Exporting project roles...")
                    hubAdapterFactory.getAssignedRoleAdapter().bulkExport(XdAssignedRole.all().toList())
                }
            }
        }
    }

    /**
     * Any Exception becomes a warning in persistentLog, and the caller continues with its next
     * statement. For a WebApplicationException, the response body is read as a String and put into
     * the message. Other exceptions log their own message. Throwables that are not Exceptions
     * still propagate.
     */
    private fun exceptionSafe(closure: () -> Unit) {
        try {
            closure()
        } catch (e: WebApplicationException) {
            val response = e.response.readEntity(String::class.java)
            persistentLog.warn("Got error while exporting data into Hub: $response", e)
        } catch (e: Exception) {
            persistentLog.warn("Got error while exporting data into Hub: ${e.message}", e)
        }
    }

    /**
     * The state is read once, before the closure runs. A step that is already running finishes
     * even if shutdown begins during it, and only later steps are skipped.
     */
    private fun shutdownSafe(closure: () -> Unit) {
        if (applicationStateHolder.get() != ApplicationState.SHUTTING_DOWN) {
            closure()
        }
    }

    /**
     * Requests one permission page from Hub filtered by the fixed service query, with null as the
     * second argument. It reports valid only when that page holds more than 10 items: 10 items
     * gives false, 11 gives true.
     */
    private fun isHubLicenseValid(): Boolean {
        val filter = Filter().query("service: 0-0-0-0-0")
        return hubClient.accountsClient.permissionClient.getPermissionPage(filter, null).items.size > 10
    }
}
