// Stand-in for the Hub server: the query language of list requests and the field-level diff of the event feed.
package stubs.hub

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode

internal typealias Matcher = (ObjectNode) -> Boolean

// Grammar: or := and ("or" and)*; and := unary (["and"] unary)*; unary := "not" unary | "(" or ")" | field ":" value | text
internal class HubQuery(query: String, private val resolve: (String) -> ObjectNode?) {
    private class Tok(val text: String, val kind: Char) // W word, F field, L literal, ( )

    private val toks = tokenize(query)
    private var pos = 0
    val matcher: Matcher = if (toks.isEmpty()) ({ true }) else parseOr().also {
        if (pos < toks.size) throw HubException(400, "invalid_query", "Unexpected '${toks[pos].text}' in query")
    }

    private fun tokenize(s: String): List<Tok> {
        val out = ArrayList<Tok>()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c.isWhitespace() -> i++
                c == '(' || c == ')' -> { out += Tok(c.toString(), c); i++ }
                c == '{' || c == '"' -> {
                    val end = s.indexOf(if (c == '{') '}' else '"', i + 1).let { if (it < 0) s.length else it }
                    out += Tok(s.substring(i + 1, end).trim(), 'L'); i = end + 1
                }
                else -> {
                    var j = i
                    while (j < s.length && !s[j].isWhitespace() && s[j] != ')' && s[j] != ':') j++
                    if (j < s.length && s[j] == ':') { out += Tok(s.substring(i, j), 'F'); j++ } else out += Tok(s.substring(i, j), 'W')
                    i = j
                }
            }
        }
        return out
    }

    private fun peekWord(w: String) = pos < toks.size && toks[pos].kind == 'W' && toks[pos].text.equals(w, true)

    private fun parseOr(): Matcher {
        val parts = mutableListOf(parseAnd())
        while (peekWord("or")) { pos++; parts += parseAnd() }
        return if (parts.size == 1) parts[0] else { d -> parts.any { it(d) } }
    }

    private fun parseAnd(): Matcher {
        val parts = mutableListOf(parseUnary())
        while (pos < toks.size && !peekWord("or") && toks[pos].kind != ')') {
            if (peekWord("and")) pos++
            parts += parseUnary()
        }
        return if (parts.size == 1) parts[0] else { d -> parts.all { it(d) } }
    }

    private fun parseUnary(): Matcher {
        val t = toks.getOrNull(pos++) ?: throw HubException(400, "invalid_query", "Unexpected end of query")
        return when {
            t.kind == 'W' && t.text.equals("not", true) -> parseUnary().let { m -> { d -> !m(d) } }
            t.kind == '(' -> parseOr().also { if (toks.getOrNull(pos++)?.kind != ')') throw HubException(400, "invalid_query", "Missing ')'") }
            t.kind == 'F' -> {
                val v = toks.getOrNull(pos++)?.takeIf { it.kind == 'W' || it.kind == 'L' }
                    ?: throw HubException(400, "invalid_query", "Missing value of '${t.text}'")
                clause(t.text, v.text)
            }
            t.kind == 'W' || t.kind == 'L' -> { d -> KEY_FIELDS.any { f -> d.path(f).asText().contains(t.text, true) } }
            else -> throw HubException(400, "invalid_query", "Unexpected '${t.text}' in query")
        }
    }

    private fun clause(field: String, value: String): Matcher = when (field.lowercase()) {
        "has" -> { d -> values(d, value).any { !(it.isNull || it.isMissingNode || (it.isArray && it.isEmpty) || it.asText() == "" && it.isTextual) } }
        "is" -> { d -> values(d, value).any { it.asBoolean() } }
        else -> { d -> values(d, field).any { matches(it, value, field == "type") } }
    }

    // Values under a dotted path, arrays flattened; a first segment missing on the document falls back to its plural
    private fun values(d: ObjectNode, path: String): List<JsonNode> {
        val segs = path.split('.')
        var cur: List<JsonNode> = listOf(if (d.has(segs[0]) || !d.has(segs[0] + "s")) d.path(segs[0]) else d.path(segs[0] + "s"))
        for (s in segs.drop(1)) cur = cur.flatMap { if (it.isArray) it.toList() else listOf(it) }.map { it.path(s) }
        return cur.flatMap { if (it.isArray) it.toList() else listOf(it) }.filter { !it.isMissingNode }
    }

    private fun matches(n: JsonNode, v: String, isType: Boolean): Boolean = when {
        n.isObject -> KEY_FIELDS.any { n.path(it).asText(null).equals(v, true) } ||
            n.path("id").asText(null)?.let { resolve(it) }?.let { r -> KEY_FIELDS.any { r.path(it).asText(null).equals(v, true) } } == true
        n.isValueNode -> n.asText().equals(v, true) || isType && typeName(n.asText()).equals(typeName(v), true)
        else -> false
    }

    companion object {
        private val KEY_FIELDS = listOf("id", "key", "login", "name")
        private fun typeName(s: String) = s.removeSuffix("JSON").removeSuffix("Settings")
    }
}

internal object HubDiff {
    private val f = JsonNodeFactory.instance

    fun diff(old: JsonNode?, new: JsonNode?): ArrayNode {
        val out = f.arrayNode()
        val keys = LinkedHashSet<String>().apply { old?.fieldNames()?.forEach { add(it) }; new?.fieldNames()?.forEach { add(it) } }
        for (k in keys) change(k, old?.get(k)?.takeUnless { it.isNull }, new?.get(k)?.takeUnless { it.isNull })?.let { out.add(it) }
        return out
    }

    private fun change(name: String, o: JsonNode?, n: JsonNode?): ObjectNode? {
        if (o == n) return null
        val c = f.objectNode()
        when {
            o?.isArray == true || n?.isArray == true -> {
                val oe = o?.takeIf { it.isArray }?.toList() ?: emptyList()
                val ne = n?.takeIf { it.isArray }?.toList() ?: emptyList()
                val added = ne.filter { e -> oe.none { key(it) == key(e) } }
                val removed = oe.filter { e -> ne.none { key(it) == key(e) } }
                if (added.isEmpty() && removed.isEmpty()) return null
                c.put("type", "collection").put("fieldName", name)
                c.putArray("added").addAll(added); c.putArray("removed").addAll(removed)
            }
            (o == null || o.isObject) && (n == null || n.isObject) -> {
                val children = diff(o, n)
                if (children.isEmpty) return null
                c.put("type", "aggregation").put("fieldName", name).set<ArrayNode>("childChanges", children)
            }
            else -> c.put("type", "primitive").put("fieldName", name)
                .put("oldValue", o?.let { if (it.isValueNode) it.asText() else it.toString() })
                .put("newValue", n?.let { if (it.isValueNode) it.asText() else it.toString() })
        }
        return c
    }

    private fun key(e: JsonNode): Any = e.get("id")?.takeIf { e.isObject && it.isTextual }?.asText() ?: e
}
