/*
 * A stand-in for the app's real bookkeeping server, which cannot be had here.
 *
 * Small and in memory: a JDK HttpServer on 127.0.0.1 with Gson, implementing every endpoint of the
 * app's BookkeeperApi (plus the budget update) and computing each answer from what it was sent.
 * Users come from a seed file (stubs/seed-users.json); there is no sign-up. Nothing is kept on
 * disk: all data is gone when the server stops.
 *
 * In-process: `StubServer(File("stubs/seed-users.json")).start()` then `baseUrl`, `stop()`.
 * On its own: `main(port, seedFile)` prints the URL and runs until killed.
 */
package com.zalvimex.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

private class ApiError(val status: Int, message: String) : Exception(message)

private fun fail(status: Int, message: String): Nothing = throw ApiError(status, message)

private val seqs = AtomicLong()

private fun m(vararg p: Pair<String, Any?>) = linkedMapOf(*p)

private fun r2(x: Double) = Math.round(x * 100) / 100.0

private fun LocalDate.within(a: LocalDate?, b: LocalDate?) = (a == null || !isBefore(a)) && (b == null || !isAfter(b))

/** Accepts yyyy-MM-dd, with or without a time after it. */
private fun day(s: String, k: String): LocalDate =
    runCatching { LocalDate.parse(s.trim().take(10)) }.getOrNull() ?: fail(400, "$k must be a date (yyyy-MM-dd)")

/**
 * The ledger period holding [d]. A period starts on startDay, clamped to the length of short
 * months (31 gives 28 or 29 in February), and ends the day before the next start.
 */
private fun period(startDay: Int, d: LocalDate): Pair<LocalDate, LocalDate> {
    fun startIn(ym: YearMonth) = ym.atDay(minOf(startDay, ym.lengthOfMonth()))
    val here = startIn(YearMonth.from(d))
    val s = if (d.isBefore(here)) startIn(YearMonth.from(d).minusMonths(1)) else here
    return s to startIn(YearMonth.from(s).plusMonths(1)).minusDays(1)
}

private fun oneOf(v: String?, k: String, vararg allowed: String): String =
    v?.uppercase()?.takeIf { it in allowed } ?: fail(400, "$k must be one of ${allowed.joinToString()}")

private fun positive(v: Double?, k: String = "amount"): Double =
    v?.takeIf { it > 0 && it.isFinite() } ?: fail(400, "$k must be a positive number")

private fun JsonObject.v(k: String): JsonElement? = get(k)?.takeUnless { it.isJsonNull }

/** A string field, trimmed; blank counts as absent. */
private fun JsonObject.s(k: String): String? =
    v(k)?.let { if (it.isJsonPrimitive) it.asString.trim() else fail(400, "$k must be a string") }?.ifBlank { null }

private fun JsonObject.need(k: String): String = s(k) ?: fail(400, "$k is required")

private fun JsonObject.d(k: String): Double? =
    v(k)?.let { runCatching { it.asDouble }.getOrNull() ?: fail(400, "$k must be a number") }

private fun JsonObject.ids(k: String): List<String>? =
    v(k)?.let { e -> if (e.isJsonArray) e.asJsonArray.map { it.asString }.distinct() else fail(400, "$k must be a list") }

private fun JsonObject.o(k: String): JsonObject? =
    v(k)?.let { if (it.isJsonObject) it.asJsonObject else fail(400, "$k must be an object") }

class StubServer(seedFile: File) {
    private open class Rec {
        val id = UUID.randomUUID().toString()
        val seq = seqs.incrementAndGet()
        val createdAt = Instant.now().toString()
        var updatedAt = createdAt
        fun touch() { updatedAt = Instant.now().toString() }
        fun stamps() = arrayOf("createdAt" to createdAt, "updatedAt" to updatedAt)
    }

    private abstract class Owned(val ledgerId: String) : Rec()
    private class User(val id: String, val email: String, val password: String, val name: String?)
    private class Ledger(var name: String, var description: String?, var periodStartDay: Int) : Rec()
    private class Member(val userId: String, val ledgerId: String, val role: String) : Rec()
    private class Account(l: String, var name: String, var type: String, var initialBalance: Double) : Owned(l)
    private class Category(l: String, var name: String, var type: String, var description: String?) : Owned(l)
    private class Label(l: String, val userId: String, var name: String, var color: String?, var description: String?) : Owned(l)

    /** A transaction or a transfer: both carry labels. */
    private abstract class Entry(l: String, val userId: String, var amount: Double, var description: String, var date: LocalDate) : Owned(l) {
        val labelIds = linkedSetOf<String>()
    }

    private class Tx(l: String, u: String, a: Double, d: String, var type: String, date: LocalDate, var accountId: String, var categoryId: String?) :
        Entry(l, u, a, d, date)

    private class Tf(l: String, u: String, a: Double, d: String, var sourceId: String, var destId: String, date: LocalDate, var categoryId: String?) :
        Entry(l, u, a, d, date)

    private class Budget(l: String, val kind: String, val periodStart: LocalDate) : Owned(l) {
        var name: String? = null
        var maxAmount = 0.0
        var categoryIds = listOf<String>()
        var targetAccountId: String? = null
        var labelIds = listOf<String>()
    }

    /** accountId is the transaction's account, or the transfer's source. */
    private class Plan(l: String, val planType: String) : Owned(l) {
        val transfer = planType.equals("TRANSFER", true)
        var name = ""
        var amount = 0.0
        var startDate: LocalDate? = null
        var endDate: LocalDate? = null
        var labelIds = listOf<String>()
        var accountId = ""
        var destId: String? = null
        var categoryId: String? = null
        var txType: String? = null
        fun active() = endDate?.isBefore(LocalDate.now()) != true
    }

    private class Out(val status: Int, val body: Any?)
    private class Route(val method: String, val parts: List<String>, val fn: Call.() -> Any?)

    private inner class Call(val ex: HttpExchange, val path: Map<String, String>, val query: Map<String, String>) {
        val user: User by lazy {
            tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()] ?: fail(401, "Not authenticated")
        }
        val body: JsonObject by lazy {
            val text = ex.requestBody.readBytes().decodeToString()
            if (text.isBlank()) JsonObject()
            else runCatching { JsonParser.parseString(text).asJsonObject }.getOrElse { fail(400, "Body must be a JSON object") }
        }
    }

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val usersCreatedAt = Instant.now().toString()
    private val users: List<User> = JsonParser.parseString(seedFile.readText()).asJsonObject.getAsJsonArray("users").map {
        val o = it.asJsonObject
        User(o.need("id"), o.need("email"), o.get("password").asString, o.s("name"))
    }
    private val tokens = HashMap<String, User>()
    private val ledgers = LinkedHashMap<String, Ledger>()
    private val members = mutableListOf<Member>()
    private val accounts = LinkedHashMap<String, Account>()
    private val categories = LinkedHashMap<String, Category>()
    private val labels = LinkedHashMap<String, Label>()
    private val txs = LinkedHashMap<String, Tx>()
    private val tfs = LinkedHashMap<String, Tf>()
    private val budgets = LinkedHashMap<String, Budget>()
    private val plans = LinkedHashMap<String, Plan>()
    private val current = HashMap<String, String>() // user id -> current ledger id
    private val defaults = HashMap<String, List<String?>>() // "user|ledger" -> the three default account ids
    private val ensured = HashSet<String>() // "plan|periodStart" already booked
    private val defaultKeys = listOf("defaultTransactionAccountId", "defaultTransferSourceAccountId", "defaultTransferDestinationAccountId")
    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null

    val baseUrl: String get() = "http://127.0.0.1:${(server ?: error("not started")).address.port}"

    fun start(port: Int = 0): StubServer {
        // No executor: requests run one at a time on the server's thread, so the maps need no locks.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun route(method: String, pattern: String, fn: Call.() -> Any?) { routes += Route(method, pattern.split("/"), fn) }

    private fun handle(ex: HttpExchange) {
        val out = try {
            dispatch(ex)
        } catch (e: ApiError) {
            Out(e.status, m("error" to e.message))
        } catch (e: Exception) {
            // Gson's getters throw these on a body of the wrong shape.
            val bad = e is IllegalStateException || e is UnsupportedOperationException || e is NumberFormatException
            Out(if (bad) 400 else 500, m("error" to e.toString()))
        }
        val bytes = gson.toJson(out.body).toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(out.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(ex: HttpExchange): Out {
        fun String.dec() = URLDecoder.decode(this, Charsets.UTF_8)
        val segs = ex.requestURI.rawPath.trim('/').split("/").map { it.dec() }
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
            .associate { it.substringBefore("=").dec() to it.substringAfter("=", "").dec() }
        val hits = routes.filter { r -> r.parts.size == segs.size && r.parts.indices.all { r.parts[it].startsWith("{") || r.parts[it] == segs[it] } }
        val r = hits.firstOrNull { it.method == ex.requestMethod } ?: if (hits.isEmpty()) fail(404, "Not found") else fail(405, "Method not allowed")
        val params = r.parts.indices.filter { r.parts[it].startsWith("{") }.associate { r.parts[it].trim('{', '}') to segs[it] }
        val call = Call(ex, params, query)
        if (r.parts.joinToString("/") != "api/auth/login") call.user
        return when (val res = r.fn(call)) {
            is Out -> res
            else -> Out(200, res)
        }
    }

    // ---- access and references ----

    private fun isMember(ledgerId: String, userId: String) = members.any { it.ledgerId == ledgerId && it.userId == userId }

    private fun Call.ledger(id: String?): Ledger {
        val l = ledgers[id ?: fail(400, "ledgerId is required")] ?: fail(404, "Ledger not found")
        if (!isMember(l.id, user.id)) fail(403, "Not a member of this ledger")
        return l
    }

    private fun Call.owned(id: String?): Ledger = ledger(id).also { l ->
        if (members.none { it.ledgerId == l.id && it.userId == user.id && it.role == "OWNER" }) fail(403, "Only the ledger's owner may do this")
    }

    private fun <T : Owned> Call.find(map: Map<String, T>, id: String?, what: String): T =
        (map[id] ?: fail(404, "$what not found")).also { ledger(it.ledgerId) }

    private fun acc(l: Ledger, id: String?, k: String = "accountId"): Account =
        accounts[id ?: fail(400, "$k is required")]?.takeIf { it.ledgerId == l.id } ?: fail(400, "$k is not an account of this ledger")

    private fun cat(l: Ledger, id: String?): String? =
        id?.also { if (categories[it]?.ledgerId != l.id) fail(400, "categoryId is not a category of this ledger") }

    private fun labelIds(l: Ledger, ids: List<String>) = ids.onEach { if (labels[it]?.ledgerId != l.id) fail(400, "$it is not a label of this ledger") }

    private fun defs(userId: String, ledgerId: String) = (defaults["$userId|$ledgerId"] ?: listOf(null, null, null)).map { id -> id?.takeIf { it in accounts } }

    private val ok = m("ok" to true)
    private val newestFirst = compareByDescending<Entry> { it.date }.thenByDescending { it.seq }

    // ---- JSON ----

    private fun userJson(u: User) = m("id" to u.id, "email" to u.email, "name" to u.name, "role" to "USER", "createdAt" to usersCreatedAt, "updatedAt" to usersCreatedAt)

    private fun ledgerJson(l: Ledger, u: User) = m(
        "id" to l.id, "name" to l.name, "description" to l.description, "periodStartDay" to l.periodStartDay,
        "defaultAccountId" to defs(u.id, l.id)[0], *l.stamps(),
    )

    /** Income minus expense plus transfers in minus transfers out, dated from..to (either open). */
    private fun flow(accountId: String, from: LocalDate?, to: LocalDate?): Double {
        var s = 0.0
        for (t in txs.values) if (t.accountId == accountId && t.date.within(from, to)) {
            s += when (t.type) { "INCOME" -> t.amount; "EXPENSE" -> -t.amount; else -> 0.0 }
        }
        for (t in tfs.values) if (t.date.within(from, to)) {
            if (t.destId == accountId) s += t.amount
            if (t.sourceId == accountId) s -= t.amount
        }
        return s
    }

    /** balance runs up to endDate (all entries without one), currentBalance up to today; periodBalance is the change within startDate..endDate. */
    private fun accountJson(a: Account, from: LocalDate? = null, to: LocalDate? = null) = m(
        "id" to a.id, "name" to a.name, "type" to a.type, "balance" to r2(a.initialBalance + flow(a.id, null, to)),
        "initialBalance" to a.initialBalance, "ledgerId" to a.ledgerId, *a.stamps(),
        "currentBalance" to r2(a.initialBalance + flow(a.id, null, LocalDate.now())),
        "periodBalance" to if (from != null || to != null) r2(flow(a.id, from, to)) else null,
    )

    private fun accRef(id: String?) = accounts[id]?.let { m("id" to it.id, "name" to it.name, "type" to it.type) }
    private fun catRef(id: String?) = categories[id]?.let { m("id" to it.id, "name" to it.name, "type" to it.type) }
    private fun labelRefs(ids: Collection<String>) = ids.mapNotNull { labels[it] }.map { m("id" to it.id, "name" to it.name, "color" to it.color) }

    private fun categoryJson(c: Category, count: Boolean) = m(
        "id" to c.id, "name" to c.name, "type" to c.type, "ledgerId" to c.ledgerId, "description" to c.description, *c.stamps(),
    ).apply { if (count) put("_count", m("transactions" to txs.values.count { it.categoryId == c.id })) }

    private fun labelJson(b: Label, count: Boolean) = m(
        "id" to b.id, "name" to b.name, "color" to b.color, "description" to b.description, "userId" to b.userId,
        "ledgerId" to b.ledgerId, *b.stamps(),
    ).apply {
        if (count) put("_count", m("transactions" to txs.values.count { b.id in it.labelIds }, "transfers" to tfs.values.count { b.id in it.labelIds }))
    }

    private fun txJson(t: Tx) = m(
        "id" to t.id, "amount" to t.amount, "description" to t.description, "type" to t.type, "date" to t.date.toString(),
        "userId" to t.userId, "ledgerId" to t.ledgerId, "accountId" to t.accountId, "categoryId" to t.categoryId, *t.stamps(),
        "account" to accRef(t.accountId), "category" to catRef(t.categoryId), "labels" to labelRefs(t.labelIds),
    )

    private fun tfBase(t: Tf) = arrayOf(
        "id" to t.id, "amount" to t.amount, "description" to t.description, "sourceAccountId" to t.sourceId,
        "destinationAccountId" to t.destId, "userId" to t.userId, "ledgerId" to t.ledgerId, "transferDate" to t.date.toString(),
        *t.stamps(), "categoryId" to t.categoryId, "category" to catRef(t.categoryId), "labels" to labelRefs(t.labelIds),
    )

    private fun tfJson(t: Tf) = m(*tfBase(t), "sourceAccount" to accRef(t.sourceId), "destinationAccount" to accRef(t.destId))

    /** The detail of one transfer carries the account and user names flattened. */
    private fun tfDetail(t: Tf) = m(
        *tfBase(t), "sourceAccountName" to accounts[t.sourceId]?.name, "sourceAccountType" to accounts[t.sourceId]?.type,
        "destinationAccountName" to accounts[t.destId]?.name, "destinationAccountType" to accounts[t.destId]?.type,
        "userName" to users.find { it.id == t.userId }?.name,
    )

    /** actualAmount: the period's expenses in the budget's categories, or booked on its target account. */
    private fun budgetJson(b: Budget): Map<String, Any?> {
        val end = period(ledgers.getValue(b.ledgerId).periodStartDay, b.periodStart).second
        val actual = r2(txs.values.filter {
            it.ledgerId == b.ledgerId && it.type == "EXPENSE" && it.date.within(b.periodStart, end) &&
                if (b.kind == "BY_CATEGORY") it.categoryId in b.categoryIds else it.accountId == b.targetAccountId
        }.sumOf { it.amount })
        return m(
            "id" to b.id, "ledgerId" to b.ledgerId, "periodStart" to b.periodStart.toString(), "periodEnd" to end.toString(),
            "kind" to b.kind, "name" to b.name, "maxAmount" to b.maxAmount, "plannedAmount" to b.maxAmount,
            "actualAmount" to actual, "variance" to r2(b.maxAmount - actual), "overPlan" to (actual > b.maxAmount),
            "isLocked" to end.isBefore(LocalDate.now()), "categoryIds" to b.categoryIds, "categories" to b.categoryIds.mapNotNull { catRef(it) },
            "targetAccountId" to b.targetAccountId, "targetAccount" to accRef(b.targetAccountId),
            "labelIds" to b.labelIds, "labels" to labelRefs(b.labelIds), *b.stamps(),
        )
    }

    private fun planJson(p: Plan) = m(
        "id" to p.id, "ledgerId" to p.ledgerId, "planType" to p.planType, "name" to p.name, "description" to null,
        "amount" to p.amount, "startDate" to p.startDate?.toString(), "endDate" to p.endDate?.toString(),
        "isActive" to p.active(), *p.stamps(), "labelIds" to p.labelIds,
        "transaction" to if (p.transfer) null else m("accountId" to p.accountId, "categoryId" to p.categoryId, "transactionType" to p.txType),
        "transfer" to if (p.transfer) m("sourceAccountId" to p.accountId, "destinationAccountId" to p.destId, "categoryId" to p.categoryId) else null,
    )

    // ---- writes shared by several routes ----

    private fun Call.addLabel(e: Entry): Any {
        // The app sends {"labelId": id}; as the key is the caller's choice, a one-entry object with another key works too.
        val id = body.s("labelId") ?: body.entrySet().singleOrNull()?.value?.asString ?: fail(400, "labelId is required")
        if (labels[id]?.ledgerId != e.ledgerId) fail(404, "Label not found")
        e.labelIds += id
        e.touch()
        return ok
    }

    private fun Call.removeLabel(e: Entry): Any {
        e.labelIds -= query["labelId"] ?: fail(400, "labelId is required")
        e.touch()
        return ok
    }

    private fun Call.fillBudget(b: Budget, l: Ledger, fresh: Boolean) {
        val max = body.d("maxAmount")?.takeIf { it >= 0 } ?: if (fresh || body.v("maxAmount") != null) fail(400, "maxAmount must be a number of 0 or more") else b.maxAmount
        val cats = if (b.kind != "BY_CATEGORY") emptyList()
        else (body.ids("categoryIds")?.map { cat(l, it)!! } ?: b.categoryIds).ifEmpty { fail(400, "A category budget needs at least one category") }
        val target = if (b.kind != "BY_ACCOUNT") null else acc(l, body.s("targetAccountId") ?: b.targetAccountId, "targetAccountId").id
        val lbls = body.ids("labelIds")?.let { labelIds(l, it) } ?: b.labelIds
        // The editor sends every field it keeps; a blank name is left out, which clears it.
        b.name = body.s("name")
        b.maxAmount = max
        b.categoryIds = cats
        b.targetAccountId = target
        b.labelIds = lbls
    }

    private fun Call.fillPlan(p: Plan, l: Ledger, fresh: Boolean) {
        val name = body.s("name") ?: if (fresh) fail(400, "name is required") else p.name
        val amount = body.d("amount")?.let { positive(it) } ?: if (fresh) positive(null) else p.amount
        // The editor sends the whole form; an empty date field is left out, which clears the date.
        val start = body.s("startDate")?.let { day(it, "startDate") }
        val end = body.s("endDate")?.let { day(it, "endDate") }
        if (start != null && end != null && end.isBefore(start)) fail(400, "endDate is before startDate")
        val lbls = body.ids("labelIds")?.let { labelIds(l, it) } ?: p.labelIds
        val (key, accKey) = if (p.transfer) "transfer" to "sourceAccountId" else "transaction" to "accountId"
        val part = body.o(key) ?: if (fresh) fail(400, "$key is required") else null
        if (part != null) {
            val from = acc(l, part.s(accKey), accKey).id
            val dest = if (p.transfer) acc(l, part.s("destinationAccountId"), "destinationAccountId").id else null
            if (from == dest) fail(400, "Source and destination accounts must differ")
            val type = if (p.transfer) null else oneOf(part.s("transactionType"), "transactionType", "INCOME", "EXPENSE")
            p.categoryId = cat(l, part.s("categoryId"))
            p.accountId = from
            p.destId = dest
            p.txType = type
        }
        p.name = name
        p.amount = amount
        p.startDate = start
        p.endDate = end
        p.labelIds = lbls
    }

    /**
     * The day a plan books on inside start..end: the plan's day of the month (clamped to short
     * months) from its start date on, or the first day it is active when it has no start date.
     */
    private fun planDate(p: Plan, start: LocalDate, end: LocalDate): LocalDate? {
        val from = p.startDate?.takeIf { it.isAfter(start) } ?: start
        val to = p.endDate?.takeIf { it.isBefore(end) } ?: end
        val dom = p.startDate?.dayOfMonth ?: return from.takeIf { !it.isAfter(to) }
        return generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }
            .firstOrNull { it.dayOfMonth == minOf(dom, it.lengthOfMonth()) }
    }

    init {
        route("POST", "api/auth/login") {
            val pw = body.v("password")?.takeIf { it.isJsonPrimitive }?.asString
            val u = users.find { it.email.equals(body.s("email"), true) && it.password == pw } ?: fail(401, "Invalid email or password")
            val token = UUID.randomUUID().toString()
            tokens[token] = u
            m("access_token" to token, "user" to userJson(u))
        }

        // ---- ledgers ----
        route("GET", "api/ledgers/current") { m("currentLedgerId" to current[user.id]) }
        route("POST", "api/ledgers/current") {
            current[user.id] = ledger(body.s("ledgerId")).id
            m("currentLedgerId" to current[user.id])
        }
        route("GET", "api/ledgers") { ledgers.values.filter { isMember(it.id, user.id) }.map { ledgerJson(it, user) } }
        fun startDay(d: Double?) = d?.let { v -> v.toInt().takeIf { it.toDouble() == v && it in 1..31 } ?: fail(400, "periodStartDay must be 1 to 31") }
        route("POST", "api/ledgers") {
            val l = Ledger(body.need("name"), body.s("description"), startDay(body.d("periodStartDay")) ?: 1)
            ledgers[l.id] = l
            members += Member(user.id, l.id, "OWNER")
            current.putIfAbsent(user.id, l.id)
            Out(201, ledgerJson(l, user))
        }
        route("PUT", "api/ledgers/{id}") {
            val l = ledger(path["id"])
            val day = startDay(body.d("periodStartDay"))
            body.s("name")?.let { l.name = it }
            // The settings form sends every field; a blank description is left out, which clears it.
            l.description = body.s("description")
            day?.let { l.periodStartDay = it }
            l.touch()
            ledgerJson(l, user)
        }
        fun Call.defaultsJson(l: Ledger) = m("userId" to user.id, "ledgerId" to l.id, *defaultKeys.zip(defs(user.id, l.id)).toTypedArray())
        route("GET", "api/ledgers/{ledgerId}/account-defaults") { defaultsJson(ledger(path["ledgerId"])) }
        route("PUT", "api/ledgers/{ledgerId}/account-defaults") {
            val l = ledger(path["ledgerId"])
            defaults["${user.id}|${l.id}"] = defaultKeys.map { k -> body.s(k)?.let { acc(l, it, k).id } }
            defaultsJson(l)
        }
        route("GET", "api/ledgers/{ledgerId}/members") {
            val l = ledger(path["ledgerId"])
            members.filter { it.ledgerId == l.id }.map { m("id" to it.id, "userId" to it.userId, "ledgerId" to it.ledgerId, "role" to it.role) }
        }
        route("POST", "api/ledgers/{ledgerId}/share") {
            val l = owned(path["ledgerId"])
            val email = body.need("email")
            val u = users.find { it.email.equals(email, true) } ?: fail(404, "No user with the email $email")
            if (isMember(l.id, u.id)) fail(409, "$email is already a member of this ledger")
            members += Member(u.id, l.id, "MEMBER")
            m("message" to "Ledger shared with ${u.email}", "userId" to u.id)
        }
        route("DELETE", "api/ledgers/{ledgerId}/members") {
            val l = owned(path["ledgerId"])
            val mem = members.find { it.ledgerId == l.id && it.userId == body.s("userId") } ?: fail(404, "Member not found")
            if (mem.role == "OWNER") fail(400, "The owner cannot be removed")
            members -= mem
            if (current[mem.userId] == l.id) current -= mem.userId
            ok
        }

        // ---- accounts ----
        val accountTypes = arrayOf("CASH", "CHECKING", "SAVINGS", "CREDIT", "INVESTMENT")
        route("GET", "api/accounts") {
            val l = ledger(query["ledgerId"])
            val from = query["startDate"]?.let { day(it, "startDate") }
            val to = query["endDate"]?.let { day(it, "endDate") }
            accounts.values.filter { it.ledgerId == l.id }.map { accountJson(it, from, to) }
        }
        route("POST", "api/accounts") {
            val l = ledger(body.s("ledgerId"))
            val a = Account(l.id, body.need("name"), oneOf(body.s("type"), "type", *accountTypes), body.d("balance") ?: 0.0)
            accounts[a.id] = a
            Out(201, accountJson(a))
        }
        route("PUT", "api/accounts/{id}") {
            val a = find(accounts, path["id"], "Account")
            val type = body.s("type")?.let { oneOf(it, "type", *accountTypes) }
            body.s("name")?.let { a.name = it }
            type?.let { a.type = it }
            body.d("balance")?.let { a.initialBalance = it }
            a.touch()
            accountJson(a)
        }
        route("DELETE", "api/accounts/{id}") {
            val a = find(accounts, path["id"], "Account")
            if (txs.values.any { it.accountId == a.id } || tfs.values.any { a.id == it.sourceId || a.id == it.destId } ||
                budgets.values.any { it.targetAccountId == a.id } || plans.values.any { a.id == it.accountId || a.id == it.destId }
            ) fail(409, "The account is still used by entries, budgets or plans")
            accounts -= a.id
            ok
        }

        // ---- categories ----
        val categoryTypes = arrayOf("INCOME", "EXPENSE", "BOTH")
        route("GET", "api/categories") {
            val l = ledger(query["ledgerId"])
            categories.values.filter { it.ledgerId == l.id }.map { categoryJson(it, query["includeUsageCount"] == "true") }
        }
        route("POST", "api/categories") {
            val l = ledger(body.s("ledgerId"))
            val c = Category(l.id, body.need("name"), oneOf(body.s("type") ?: "EXPENSE", "type", *categoryTypes), body.s("description"))
            categories[c.id] = c
            Out(201, categoryJson(c, false))
        }
        route("PUT", "api/categories/{id}") {
            val c = find(categories, path["id"], "Category")
            val type = body.s("type")?.let { oneOf(it, "type", *categoryTypes) }
            body.s("name")?.let { c.name = it }
            type?.let { c.type = it }
            // The dialog sends every field; a blank description is left out, which clears it.
            c.description = body.s("description")
            c.touch()
            categoryJson(c, false)
        }
        route("DELETE", "api/categories/{id}") {
            val c = find(categories, path["id"], "Category")
            categories -= c.id
            txs.values.filter { it.categoryId == c.id }.forEach { it.categoryId = null }
            tfs.values.filter { it.categoryId == c.id }.forEach { it.categoryId = null }
            plans.values.filter { it.categoryId == c.id }.forEach { it.categoryId = null }
            budgets.values.forEach { it.categoryIds -= c.id }
            ok
        }

        // ---- labels ----
        route("GET", "api/labels") {
            val l = ledger(query["ledgerId"])
            labels.values.filter { it.ledgerId == l.id }.map { labelJson(it, query["includeUsageCount"] == "true") }
        }
        route("POST", "api/labels") {
            val l = ledger(body.s("ledgerId"))
            val b = Label(l.id, user.id, body.need("name"), body.s("color"), body.s("description"))
            labels[b.id] = b
            Out(201, labelJson(b, false))
        }
        route("PUT", "api/labels/{id}") {
            val b = find(labels, path["id"], "Label")
            body.s("name")?.let { b.name = it }
            body.s("color")?.let { b.color = it }
            body.s("description")?.let { b.description = it }
            b.touch()
            labelJson(b, false)
        }
        route("DELETE", "api/labels/{id}") {
            val b = find(labels, path["id"], "Label")
            labels -= b.id
            (txs.values + tfs.values).forEach { it.labelIds -= b.id }
            budgets.values.forEach { it.labelIds -= b.id }
            plans.values.forEach { it.labelIds -= b.id }
            ok
        }

        // ---- transactions ----
        route("GET", "api/transactions") {
            val l = ledger(query["ledgerId"])
            val range = when (query["period"]) {
                null -> null
                "current" -> period(l.periodStartDay, query["date"]?.let { day(it, "date") } ?: LocalDate.now())
                else -> fail(400, "period must be current")
            }
            val list = txs.values.filter { it.ledgerId == l.id && (range == null || it.date.within(range.first, range.second)) }
                .sortedWith(newestFirst)
                .take(query["limit"]?.toIntOrNull() ?: 100)
            m("transactions" to list.map { txJson(it) })
        }
        route("GET", "api/transactions/{id}") { txJson(find(txs, path["id"], "Transaction")) }
        route("POST", "api/transactions") {
            val l = ledger(body.s("ledgerId"))
            val t = Tx(
                l.id, user.id, positive(body.d("amount")), body.s("description") ?: "", oneOf(body.s("type"), "type", "INCOME", "EXPENSE"),
                body.s("date")?.let { day(it, "date") } ?: LocalDate.now(), acc(l, body.s("accountId")).id, cat(l, body.s("categoryId")),
            )
            txs[t.id] = t
            Out(201, txJson(t))
        }
        route("PUT", "api/transactions/{id}") {
            val t = find(txs, path["id"], "Transaction")
            val l = ledgers.getValue(t.ledgerId)
            val amount = body.d("amount")?.let { positive(it) }
            val type = body.s("type")?.let { oneOf(it, "type", "INCOME", "EXPENSE") }
            val date = body.s("date")?.let { day(it, "date") }
            val accountId = body.s("accountId")?.let { acc(l, it).id }
            // The editor sends the whole entry and leaves categoryId out when it has none, so an absent one clears it.
            t.categoryId = cat(l, body.s("categoryId"))
            amount?.let { t.amount = it }
            type?.let { t.type = it }
            date?.let { t.date = it }
            accountId?.let { t.accountId = it }
            body.v("description")?.let { t.description = body.s("description") ?: "" }
            t.touch()
            txJson(t)
        }
        route("DELETE", "api/transactions/{id}") { txs -= find(txs, path["id"], "Transaction").id; ok }
        route("POST", "api/transactions/{id}/labels") { addLabel(find(txs, path["id"], "Transaction")) }
        route("DELETE", "api/transactions/{id}/labels") { removeLabel(find(txs, path["id"], "Transaction")) }

        // ---- transfers ----
        route("GET", "api/transfers") {
            val l = ledger(query["ledgerId"])
            val from = query["startDate"]?.let { day(it, "startDate") }
            val to = query["endDate"]?.let { day(it, "endDate") }
            tfs.values.filter { it.ledgerId == l.id && it.date.within(from, to) }
                .sortedWith(newestFirst).map { tfJson(it) }
        }
        route("GET", "api/transfers/{id}") { tfDetail(find(tfs, path["id"], "Transfer")) }
        route("POST", "api/transfers") {
            val l = ledger(body.s("ledgerId"))
            val src = acc(l, body.s("sourceAccountId"), "sourceAccountId").id
            val dst = acc(l, body.s("destinationAccountId"), "destinationAccountId").id
            if (src == dst) fail(400, "Source and destination accounts must differ")
            val t = Tf(
                l.id, user.id, positive(body.d("amount")), body.s("description") ?: "", src, dst,
                body.s("transferDate")?.let { day(it, "transferDate") } ?: LocalDate.now(), cat(l, body.s("categoryId")),
            )
            tfs[t.id] = t
            Out(201, tfJson(t))
        }
        route("PUT", "api/transfers/{id}") {
            // The editor updates amount, description and date; a transfer keeps its accounts.
            val t = find(tfs, path["id"], "Transfer")
            val amount = body.d("amount")?.let { positive(it) }
            val date = body.s("transferDate")?.let { day(it, "transferDate") }
            amount?.let { t.amount = it }
            date?.let { t.date = it }
            body.v("description")?.let { t.description = body.s("description") ?: "" }
            t.touch()
            tfJson(t)
        }
        route("DELETE", "api/transfers/{id}") { tfs -= find(tfs, path["id"], "Transfer").id; ok }
        route("POST", "api/transfers/{id}/labels") { addLabel(find(tfs, path["id"], "Transfer")) }
        route("DELETE", "api/transfers/{id}/labels") { removeLabel(find(tfs, path["id"], "Transfer")) }

        // ---- budgets ----
        route("GET", "api/ledgers/{ledgerId}/budgets") {
            val l = ledger(path["ledgerId"])
            val (s, e) = period(l.periodStartDay, day(query["periodStart"] ?: fail(400, "periodStart is required"), "periodStart"))
            val list = budgets.values.filter { it.ledgerId == l.id && it.periodStart.within(s, e) }.map { budgetJson(it) }
            fun total(kind: String?, f: String) = r2(list.filter { kind == null || it["kind"] == kind }.sumOf { it[f] as Double })
            m(
                "budgets" to list,
                "summary" to m(
                    "plannedByCategory" to total("BY_CATEGORY", "plannedAmount"), "plannedByAccount" to total("BY_ACCOUNT", "plannedAmount"),
                    "plannedTotal" to total(null, "plannedAmount"), "actualByCategory" to total("BY_CATEGORY", "actualAmount"),
                    "actualByAccount" to total("BY_ACCOUNT", "actualAmount"), "actualTotal" to total(null, "actualAmount"),
                ),
            )
        }
        route("POST", "api/ledgers/{ledgerId}/budgets") {
            val l = ledger(path["ledgerId"])
            // A budget belongs to the ledger period holding the periodStart it was sent.
            val start = period(l.periodStartDay, day(body.need("periodStart"), "periodStart")).first
            val b = Budget(l.id, oneOf(body.s("kind"), "kind", "BY_CATEGORY", "BY_ACCOUNT"), start)
            fillBudget(b, l, true)
            budgets[b.id] = b
            Out(201, budgetJson(b))
        }
        fun Call.budget(): Budget = find(budgets, path["budgetId"], "Budget").takeIf { it.ledgerId == path["ledgerId"] } ?: fail(404, "Budget not found")
        route("PUT", "api/ledgers/{ledgerId}/budgets/{budgetId}") {
            val b = budget()
            fillBudget(b, ledgers.getValue(b.ledgerId), false)
            b.touch()
            budgetJson(b)
        }
        route("DELETE", "api/ledgers/{ledgerId}/budgets/{budgetId}") { budgets -= budget().id; ok }

        // ---- planned plans ----
        route("GET", "api/ledgers/{ledgerId}/planned-plans") {
            val l = ledger(path["ledgerId"])
            val all = query["includeInactive"] == "true"
            m("plans" to plans.values.filter { it.ledgerId == l.id && (all || it.active()) }.map { planJson(it) })
        }
        fun Call.plan(): Plan = find(plans, path["planId"], "Plan").takeIf { it.ledgerId == path["ledgerId"] } ?: fail(404, "Plan not found")
        route("GET", "api/ledgers/{ledgerId}/planned-plans/{planId}") { planJson(plan()) }
        route("POST", "api/ledgers/{ledgerId}/planned-plans") {
            val l = ledger(path["ledgerId"])
            val type = body.need("planType")
            if (!type.equals("TRANSACTION", true) && !type.equals("TRANSFER", true)) fail(400, "planType must be TRANSACTION or TRANSFER")
            val p = Plan(l.id, type)
            fillPlan(p, l, true)
            plans[p.id] = p
            Out(201, planJson(p))
        }
        route("PATCH", "api/ledgers/{ledgerId}/planned-plans/{planId}") {
            val p = plan()
            fillPlan(p, ledgers.getValue(p.ledgerId), false)
            p.touch()
            planJson(p)
        }
        route("POST", "api/ledgers/{ledgerId}/planned-plans/ensure-for-period") {
            val l = ledger(path["ledgerId"])
            val start = day(body.s("periodStart") ?: fail(400, "periodStart is required"), "periodStart")
            val end = body.s("periodEnd")?.let { day(it, "periodEnd") } ?: period(l.periodStartDay, start).second
            var created = 0
            // Each plan books its entry once per period: a booked entry that is deleted later stays deleted.
            for (p in plans.values.filter { it.ledgerId == l.id }) {
                val key = "${p.id}|$start"
                val date = if (key in ensured) null else planDate(p, start, end)
                if (date == null) continue
                ensured += key
                created++
                val e = if (p.transfer) Tf(l.id, user.id, p.amount, p.name, p.accountId, p.destId!!, date, p.categoryId).also { tfs[it.id] = it }
                else Tx(l.id, user.id, p.amount, p.name, p.txType!!, date, p.accountId, p.categoryId).also { txs[it.id] = it }
                e.labelIds += p.labelIds
            }
            m("ok" to true, "created" to created)
        }
    }
}

/** Runs the stand-in server on its own: args are the port (0 = any free one) and the seed file. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val seed = File(args.getOrNull(1) ?: "stubs/seed-users.json")
    val server = StubServer(seed).start(port)
    println(server.baseUrl)
    Thread.currentThread().join()
}
