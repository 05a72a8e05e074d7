// Stand-in for the Hub server: in-memory JSON document store per collection with its event feed.
package stubs.hub

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.apache.commons.codec.digest.DigestUtils
import java.util.UUID

class HubException(val status: Int, val error: String, message: String) : RuntimeException(message)

internal class HubStore(private val mapper: ObjectMapper, hubSecret: String) {
    /**
     * All collections are held in memory only and are seeded afresh on each construction, unlike
     * the Hub server, which keeps its documents in its database across restarts.
     */
    private val docs = TYPES.keys.associateWith { LinkedHashMap<String, ObjectNode>() }
    private val events = ArrayList<ObjectNode>()
    private val allUsersId = uuid()

    init {
        listOf(
            "services" to """{"id":"$HUB_SERVICE","name":"Hub","applicationName":"Hub","trusted":true,"secret":"$hubSecret"}""",
            "projects" to """{"id":"0","name":"Global","key":"GLOBAL","global":true,"team":{"id":"0-team"}}""",
            "projectteams" to """{"id":"0-team","name":"Global Team","project":{"id":"0","name":"Global","key":"GLOBAL"}}""",
            "usergroups" to """{"id":"$allUsersId","name":"All Users","allUsers":true}""",
            "users" to """{"id":"${uuid()}","login":"guest","name":"Guest","guest":true}""",
            "settings" to """{"id":"public-settings","type":"PublicSettingsJSON","locale":{"language":"en"},"emailVerificationRequired":false}"""
        ).forEach { (c, json) -> (mapper.readTree(json) as ObjectNode).let { coll(c)[it.path("id").asText()] = it } }
    }

    private fun coll(c: String) = docs[c] ?: throw HubException(404, "not_found", "Unknown collection $c")
    private fun doc(c: String, id: String) = coll(c)[id] ?: throw HubException(404, "not_found", "No ${TYPES[c]} with id $id")
    private fun resolve(id: String): ObjectNode? = docs.values.firstNotNullOfOrNull { it[id] }

    @Synchronized fun find(c: String, id: String): ObjectNode? = docs[c]?.get(id)?.deepCopy()
    @Synchronized fun get(c: String, id: String): ObjectNode = view(c, doc(c, id))

    @Synchronized fun page(c: String, query: String?, skip: Int, top: Int): ObjectNode {
        val m = HubQuery(query ?: "", ::resolve).matcher
        return page(coll(c).values.map { view(c, it) }.filter(m), skip, top)
    }

    fun page(items: List<JsonNode>, skip: Int, top: Int): ObjectNode = mapper.createObjectNode().apply {
        put("total", items.size).put("skip", skip).put("top", top)
        putArray("items").addAll(items.drop(skip).let { if (top < 0) it else it.take(top) })
    }

    @Synchronized fun create(c: String, input: ObjectNode, author: String?): ObjectNode {
        // An owner holds a given role in a given project (organization) once: adding it again answers the one held
        HELD_IN[c]?.let { scope -> coll(c).values.firstOrNull { r -> listOf("owner", "role", scope).all { r.path(it).path("id") == input.path(it).path("id") } } }
            ?.let { return view(c, it) }
        val id = input.path("id").asText("").ifBlank { uuid() }
        if (coll(c).containsKey(id)) throw HubException(409, "conflict", "${TYPES[c]} with id $id already exists")
        val body = mapper.createObjectNode().put("id", id).setAll<ObjectNode>(input.apply { remove("id") })
        prepare(c, body, author)
        check(c, body)
        if (c == "projects" && !body.hasNonNull("team")) {
            val team = mapper.createObjectNode().put("name", body.path("name").asText() + " Team")
            team.putObject("project").put("id", id).put("name", body.path("name").asText(null)).put("key", body.path("key").asText(null))
            body.putObject("team").put("id", create("projectteams", team, author).path("id").asText())
        }
        // As Hub does, a project created without an icon gets a generated one: its key's first letter
        if (c == "projects" && !body.hasNonNull("icon")) body.put("icon", "data:image/svg+xml;base64," + java.util.Base64.getEncoder()
            .encodeToString("<svg xmlns=\"http://www.w3.org/2000/svg\"><text y=\"12\">${body.path("key").asText().take(1)}</text></svg>".toByteArray()))
        coll(c)[id] = body
        changed(c, id, null, body, author)
        return view(c, body)
    }

    @Synchronized fun merge(c: String, id: String, body: ObjectNode, author: String?): ObjectNode {
        // Project roles given to a user or group are added as project roles it owns
        if (c == "users" || c == "usergroups") (body.remove("projectRoles") as? ArrayNode)?.forEach { r ->
            create("projectroles", (r.deepCopy() as ObjectNode).apply { remove("id"); putObject("owner").put("id", id) }, author)
        }
        change(c, id, author) { d -> mergeInto(d, body); prepare(c, d, author) }
        return view(c, doc(c, id))
    }

    @Synchronized fun delete(c: String, id: String, author: String?): ObjectNode {
        val d = doc(c, id)
        coll(c).remove(id)
        changed(c, id, d, null, author)
        if (c == "projects") d.path("team").path("id").asText(null)?.takeIf { docs["projectteams"]!!.containsKey(it) }?.let { delete("projectteams", it, author) }
        return d
    }

    @Synchronized fun subPage(c: String, id: String, field: String, skip: Int, top: Int): ObjectNode =
        page(view(c, doc(c, id)).path(field).toList(), skip, top)

    @Synchronized fun subAdd(c: String, id: String, field: String, entry: ObjectNode, author: String?): ObjectNode {
        change(c, id, author) { d ->
            val arr = d.get(field) as? ArrayNode
                ?: if (d.hasNonNull(field)) throw HubException(400, "bad_request", "$field is not a collection") else d.putArray(field)
            val eid = entry.path("id").asText(null)
            if (eid == null || arr.none { it.path("id").asText(null) == eid }) arr.add(entry)
            prepare(c, d, author)
        }
        return view(c, doc(c, id))
    }

    @Synchronized fun subRemove(c: String, id: String, field: String, entryId: String, author: String?): ObjectNode {
        change(c, id, author) { d ->
            val arr = d.get(field) as? ArrayNode
            val i = arr?.indexOfFirst { it.path("id").asText(null) == entryId } ?: -1
            if (i < 0) throw HubException(404, "not_found", "No $field entry with id $entryId")
            arr!!.remove(i)
        }
        return view(c, doc(c, id))
    }

    private fun detailOwner(detailId: String) = coll("users").values.firstOrNull { u -> u.path("details").any { it.path("id").asText() == detailId } }
        ?: throw HubException(404, "not_found", "No user details with id $detailId")

    @Synchronized fun detail(detailId: String): ObjectNode =
        detailOwner(detailId).path("details").first { it.path("id").asText() == detailId }.deepCopy() as ObjectNode

    @Synchronized fun mergeDetail(detailId: String, body: ObjectNode, author: String?): ObjectNode {
        change("users", detailOwner(detailId).path("id").asText(), author) { d ->
            val det = d.path("details").first { it.path("id").asText() == detailId } as ObjectNode
            mergeInto(det, body)
        }
        return detail(detailId)
    }

    @Synchronized fun events(after: Long, top: Int): ObjectNode = mapper.createObjectNode().apply {
        putArray("items").addAll(events.filter { it.path("seq").asLong() > after }.let { if (top < 0) it else it.take(top) })
        put("last", events.size.toLong())
    }

    @Synchronized fun serviceSecret(id: String): String? = docs["services"]!![id]?.let { it.path("secret").asText("") }

    // Password grant: the user by login, the password against a login details entry (hex SHA-256 of salt + password)
    @Synchronized fun checkPassword(login: String, password: String): ObjectNode {
        fun logins(u: ObjectNode) = u.path("details").filter { it.path("type").asText() == "LoginuserdetailsJSON" || !it.has("type") && it.has("password") }
        val users = coll("users").values
        val u = users.firstOrNull { it.path("login").asText().equals(login, true) }
            ?: users.firstOrNull { u -> logins(u).any { it.path("login").asText().equals(login, true) } }
        val ok = u != null && logins(u).any { d ->
            val p = d.path("password")
            p.path("hashedValue").asText("").equals(DigestUtils.sha256Hex(p.path("salt").asText("") + password), true)
        }
        if (!ok) throw HubException(400, "invalid_grant", "Invalid resource owner credentials")
        if (u!!.path("banned").asBoolean()) throw HubException(400, "invalid_grant", "User is banned")
        return view("users", u)
    }

    // As Hub does, a nested object that an update sends is merged into the stored one (a reference to another item is
    // replaced); an array is taken as sent
    private fun mergeInto(d: ObjectNode, body: ObjectNode): Unit = body.fields().forEach { (k, v) ->
        val old = d.get(k)
        if (old is ObjectNode && v is ObjectNode && v.path("id").asText(old.path("id").asText(null)) == old.path("id").asText(null)) mergeInto(old, v)
        else if (k != "id") d.set<JsonNode>(k, v)
    }

    // User details get ids, and the sending service as their origin service where they name none
    private fun prepare(c: String, d: ObjectNode, author: String?) {
        if (c == "users") d.path("details").filterIsInstance<ObjectNode>().forEach {
            if (!it.hasNonNull("id")) it.put("id", uuid())
            if (!it.hasNonNull("originService") && author != null && coll("services").containsKey(author)) it.putObject("originService").put("id", author)
        }
        if (c == "services") {
            if (!d.hasNonNull("trusted")) d.put("trusted", true)
            if (!d.hasNonNull("secret")) d.put("secret", uuid())
        }
    }

    private fun check(c: String, d: ObjectNode) {
        UNIQUE[c]?.let { k ->
            val v = d.path(k).asText(null) ?: return@let
            if (coll(c).values.any { it.path("id").asText() != d.path("id").asText() && it.path(k).asText(null).equals(v, true) })
                throw HubException(409, "conflict", "${TYPES[c]} with $k '$v' already exists")
        }
        // The module's licence check asks for permissions of service 0-0-0-0-0: this server never holds one
        val hubPermission = HubQuery("service: $HUB_SERVICE", ::resolve).matcher
        val perms = if (c == "permissions") listOf(d) else d.path("permissions").filterIsInstance<ObjectNode>()
        if (perms.any(hubPermission) || !(c == "services" && d.path("id").asText() == HUB_SERVICE) &&
            listOf("name", "key", "login").any { d.path(it).asText() == HUB_SERVICE })
            throw HubException(403, "forbidden", "$HUB_SERVICE is reserved: no permissions of that service and no other item of that name")
    }

    private fun change(c: String, id: String, author: String?, block: (ObjectNode) -> Unit) {
        val d = doc(c, id)
        val old = d.deepCopy()
        try { block(d); check(c, d) } catch (e: Exception) { d.removeAll(); d.setAll<JsonNode>(old); throw e }
        changed(c, id, old, d, author)
    }

    private fun changed(c: String, id: String, old: ObjectNode?, new: ObjectNode?, author: String?) {
        val changes = if (new == null) mapper.createArrayNode() else HubDiff.diff(old, new)
        if (old != null && new != null && changes.isEmpty) return
        events += mapper.createObjectNode().put("seq", events.size + 1L).put("id", uuid()).put("targetType", TYPES[c]).put("targetId", id)
            .put("type", if (old == null) "ADD" else if (new == null) "REMOVE" else "UPDATE").put("author", author)
            .put("timestamp", System.currentTimeMillis()).also { it.set<JsonNode>("changes", changes) }
        // Membership is kept on both sides: users.groups and usergroups.users
        INVERSE[c]?.let { (field, other, otherField) ->
            val before = ids(old?.get(field))
            val after = ids(new?.get(field))
            (after - before).filter { coll(other).containsKey(it) }.forEach { oid ->
                change(other, oid, author) { d ->
                    val arr = d.get(otherField) as? ArrayNode ?: d.putArray(otherField)
                    if (arr.none { it.path("id").asText() == id }) arr.addObject().put("id", id)
                }
            }
            (before - after).filter { coll(other).containsKey(it) }.forEach { oid ->
                change(other, oid, author) { d ->
                    (d.get(otherField) as? ArrayNode)?.let { arr -> arr.indexOfFirst { it.path("id").asText() == id }.takeIf { it >= 0 }?.let { arr.remove(it) } }
                }
            }
        }
    }

    // Documents as read: users get their transitive groups, teams and organizations, groups their subgroups, projects
    // their team and project roles (owners typed), teams all their users (own, and through their groups), resources their project
    private fun view(c: String, d: ObjectNode): ObjectNode {
        val v = d.deepCopy()
        val id = d.path("id").asText()
        when (c) {
            "users" -> {
                val direct = ids(d["groups"]) + coll("usergroups").values.filter { id in ids(it["users"]) }.map { it.path("id").asText() }
                val tg = closure(direct) { g -> listOfNotNull(docs["usergroups"]!![g]?.path("parent")?.path("id")?.asText(null)) } +
                    (if (d.path("guest").asBoolean()) emptySet() else setOf(allUsersId))
                fun holds(o: ObjectNode) = id in ids(o["users"]) + ids(o["ownUsers"]) || ids(o["groups"]).any { it in tg }
                v.set<JsonNode>("transitiveGroups", refs("usergroups", tg))
                v.set<JsonNode>("transitiveTeams", refs("projectteams", coll("projectteams").values.filter(::holds).map { it.path("id").asText() }))
                v.set<JsonNode>("transitiveOrganizations", refs("organizations",
                    ids(d["organizations"]) + coll("organizations").values.filter(::holds).map { it.path("id").asText() }))
            }
            "usergroups" -> v.set<JsonNode>("subgroups", refs("usergroups",
                ids(d["subgroups"]) + coll("usergroups").values.filter { it.path("parent").path("id").asText() == id }.map { it.path("id").asText() }))
            "projectteams" -> {
                val groups = closure(ids(d["groups"])) { g -> coll("usergroups").values.filter { it.path("parent").path("id").asText() == g }.map { it.path("id").asText() } }
                val users = if (allUsersId in groups) coll("users").values.filter { !it.path("guest").asBoolean() }.map { it.path("id").asText() }
                    else groups.flatMap { ids(coll("usergroups")[it]?.get("users")) }
                v.set<JsonNode>("users", refs("users", ids(d["ownUsers"]) + ids(d["users"]) + users))
            }
            "projects" -> {
                coll("projectteams")[d.path("team").path("id").asText()]?.let { v.set<JsonNode>("team", view("projectteams", it)) }
                v.putArray("projectRoles").addAll(coll("projectroles").values.filter { it.path("project").path("id").asText() == id }.map { r ->
                    r.deepCopy().also { o -> (o.get("owner") as? ObjectNode)?.let { it.put("type", if (coll("users").containsKey(it.path("id").asText())) "UserJSON" else "UserGroupJSON") } }
                })
            }
            "resources" -> if (!d.hasNonNull("project")) coll("projects").values.firstOrNull { id in ids(it["resources"]) }
                ?.let { v.set<JsonNode>("project", brief(it)) }
        }
        withBriefs(v)
        return v
    }

    // References in an answer carry the referenced item's current brief fields
    private fun withBriefs(n: JsonNode): Unit = n.forEach { child ->
        if (child is ObjectNode) child.path("id").asText(null)?.let(::resolve)?.let { child.setAll<JsonNode>(brief(it)) }
        if (child.isContainerNode) withBriefs(child)
    }

    private fun closure(start: Set<String>, next: (String) -> List<String>): Set<String> {
        val seen = LinkedHashSet<String>()
        val todo = ArrayDeque(start)
        while (todo.isNotEmpty()) todo.removeFirst().let { if (seen.add(it)) todo.addAll(next(it)) }
        return seen
    }

    private fun ids(n: JsonNode?): Set<String> = n?.filter { it.isObject }?.mapNotNull { it.path("id").asText(null) }?.toCollection(LinkedHashSet()) ?: emptySet()

    private fun refs(c: String, ids: Collection<String>): ArrayNode =
        mapper.createArrayNode().addAll(ids.distinct().map { coll(c)[it]?.let(::brief) ?: mapper.createObjectNode().put("id", it) })

    private fun brief(d: ObjectNode): ObjectNode = mapper.createObjectNode().also { b ->
        listOf("id", "name", "key", "login", "global", "allUsers", "aliases", "type", "iconUrl").forEach { k -> d.get(k)?.let { b.set<JsonNode>(k, it.deepCopy()) } }
    }

    companion object {
        const val HUB_SERVICE = "0-0-0-0-0"
        val TYPES = listOf("users", "usergroups", "projects", "projectteams", "resources", "roles", "permissions", "projectroles",
            "organizationroles", "organizations", "services", "settings", "keystores", "certificates", "dashboards", "authmodules",
            "profileattributeprototypes").associateWith { if (it == "settings") it else it.removeSuffix("s") }
        private val HELD_IN = mapOf("projectroles" to "project", "organizationroles" to "organization")
        private val UNIQUE = mapOf("users" to "login", "usergroups" to "name", "roles" to "key", "projects" to "key", "organizations" to "key")
        private val INVERSE = mapOf("users" to Triple("groups", "usergroups", "users"), "usergroups" to Triple("users", "users", "groups"))
        fun uuid() = UUID.randomUUID().toString()
    }
}
