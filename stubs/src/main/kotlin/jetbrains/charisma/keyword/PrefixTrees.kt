// Stand-in for the host's name completion index: a prefix index of user logins and group names.
package jetbrains.charisma.keyword

import java.util.concurrent.ConcurrentSkipListSet
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.query.asSequence

val prefixTrees = PrefixTrees()

class PrefixTrees {
    private val names = ConcurrentSkipListSet<String>()

    fun init() {
        val fresh = XdUser.all().asSequence().map { it.login } + XdUserGroup.all().asSequence().map { it.name }
        names.clear()
        fresh.forEach { names.add(it.lowercase()) }
    }

    fun complete(prefix: String): List<String> = names.tailSet(prefix.lowercase()).takeWhile { it.startsWith(prefix.lowercase()) }
}
