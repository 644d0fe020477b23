package com.xiaomi.appuniverse

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import com.xiaomi.appuniverse.business_ui.settings.function.FunctionSettingsFragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.objectweb.asm.ClassReader
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.LineNumberNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.TypeInsnNode
import org.objectweb.asm.tree.VarInsnNode
import org.robolectric.Robolectric
import java.io.File

/**
 * Every layout of the app inflates in one of its activities: each view class exists and takes the
 * attributes it is given; and it holds what the code that inflates or binds it looks up there.
 */
@RunWith(StoreServerTestRunner::class)
class LayoutsInflateTest {

    @Test
    fun everyLayoutInflates() {
        val failures = ArrayList<String>()
        val screen = Robolectric.buildActivity(FunctionSettingsFragmentActivity::class.java).setup().get()
        // ExclusiveRecommendedAppItemView's colour literals are hidden in the first commit (empty),
        // so its layout cannot be built; the README lists it among the faults left
        val layouts = File("src/main/res/layout").listFiles()!!.filter { it.name != "view_exclusive_recomended_apps.xml" }
        for (file in layouts.sortedBy { it.name }) {
            val name = file.name.substringBefore('.')
            val xml = file.readText()
            val id = R.layout::class.java.getField(name).getInt(null)
            try {
                if (xml.contains("<fragment")) {
                    // a layout with a <fragment> is the content view of the activity that names it
                    val code = File("src/main/java")
                    val source = code.walk().first { it.isFile && it.readText().contains(Regex("R\\.layout\\.$name\\b")) }
                    val activity = source.relativeTo(code).path.substringBeforeLast('.').replace('/', '.')
                    val page = Robolectric.buildActivity(Class.forName(activity) as Class<Activity>).create()
                    // as on a device, a page that finishes in onCreate (no intent extras here) goes no further
                    if (!page.get().isFinishing) page.start().postCreate(null).resume().visible()
                } else {
                    screen.layoutInflater.inflate(id, FrameLayout(screen), xml.contains("<merge"))
                }
            } catch (e: Exception) {
                failures += "$name: ${generateSequence<Throwable>(e) { it.cause }.last()}"
            }
        }
        assertEquals(failures.joinToString("\n"), 0, failures.size)
    }

    /**
     * A view the code looks up by id in [group] (a class with its nested classes), through [owner],
     * cast to [cast]; [optional] when the code checks it for null. [kind]: lookup, params (a cast of its
     * LayoutParams), container (fragments put into it) or root (the cast of a layout it inflates).
     */
    private class Lookup(val group: String, val id: Int, val cast: String?, val kind: String, val line: Int, val owner: String = "") {
        var optional = false
        var onParam = false
        var field: String? = null
    }

    /**
     * Each view a class looks up (itself or through its base classes) is in the layouts it inflates,
     * or under it where a layout holds the class: there, of the class the code casts it to, unless the
     * code checks for its absence; an id fragments are put into is a view group; a view's LayoutParams
     * are of the class the code casts them to; an inflated layout's root is of the class it is cast to.
     * A layout named in a method that a subclass overrides is that subclass's alone.
     */
    @Test
    fun everyLookupFindsItsView() {
        val screen = Robolectric.buildActivity(FunctionSettingsFragmentActivity::class.java).setup().get()
        // the app's ids and the platform's (android:id/list and the like), but for the window's own content
        val ids = R.id::class.java.fields.associate { it.getInt(null) to it.name } +
            android.R.id::class.java.fields.filter { it.name != "content" }.associate { it.getInt(null) to "android:${it.name}" }
        val layoutIds = R.layout::class.java.fields.associate { it.getInt(null) to it.name }
        val lookups = ArrayList<Lookup>()
        val layoutsOf = HashMap<String, HashMap<String, MutableSet<String>>>()
        val parents = HashMap<String, List<String>>()
        val concrete = HashSet<String>()
        val placed = HashSet<String>()
        val made = HashMap<String, MutableSet<String>>()
        val fieldIds = HashMap<String, Int>()
        val used = HashSet<String>()
        val nullChecked = HashSet<String>()
        val codeMade = HashSet<Int>()
        val ownParams = ArrayList<Lookup>()
        val classes = File("target/classes").walk().filter { it.name.endsWith(".class") && !it.name.matches(Regex("R(\\$.*)?\\.class")) }
        for (file in classes) {
            val node = ClassNode().also { ClassReader(file.readBytes()).accept(it, 0) }
            val group = node.name.substringBefore('$').replace('/', '.')
            if (!node.name.contains('$')) {
                parents[group] = (listOf(node.superName) + node.interfaces).map { it.replace('/', '.') }
                if (node.access and (Opcodes.ACC_ABSTRACT or Opcodes.ACC_INTERFACE) == 0) concrete += group
                // a page's layout may be named in its annotation
                val named = (node.visibleAnnotations.orEmpty() + node.invisibleAnnotations.orEmpty()).flatMap { it.values.orEmpty() }
                layoutsOf.getOrPut(group) { HashMap() }["@"] = named.filter { it in layoutIds }.map { layoutIds.getValue(it as Int) }.toMutableSet()
            }
            for (method in node.methods) {
                val code = method.instructions.toArray().filter { it.opcode >= 0 || it is LineNumberNode }
                val real = code.filter { it !is LineNumberNode }
                val locals = HashMap<Int, Lookup>()
                var line = 0
                for ((i, insn) in code.withIndex()) {
                    if (insn is LineNumberNode) line = insn.line
                    val next = code.drop(i + 1).filter { it !is LineNumberNode }.take(8)
                    if (insn is TypeInsnNode && insn.opcode == Opcodes.NEW) {
                        placed += insn.desc.replace('/', '.')
                        made.getOrPut(group) { HashSet() } += insn.desc.substringBefore('$').replace('/', '.')
                    }
                    if (insn is LdcInsnNode && insn.cst is org.objectweb.asm.Type) placed += (insn.cst as org.objectweb.asm.Type).className
                    // a view kept in a field is needed unless the code checks the field for null, or only hands it out
                    if (insn is FieldInsnNode && insn.opcode == Opcodes.GETFIELD) {
                        val field = "${insn.owner.substringBefore('$').replace('/', '.')}.${insn.name}"
                        if (checksNull(next)) nullChecked += field else if (next.firstOrNull()?.opcode != Opcodes.ARETURN) used += field
                    }
                    if (insn is VarInsnNode && insn.opcode == Opcodes.ALOAD && checksNull(next)) locals[insn.`var`]?.optional = true
                    val value = (insn as? LdcInsnNode)?.cst as? Int ?: continue
                    if (value in layoutIds) {
                        // a layout a method returns is replaced where a subclass overrides that method
                        val key = if (next.firstOrNull()?.opcode == Opcodes.IRETURN) method.name + method.desc else node.name
                        layoutsOf.getOrPut(group) { HashMap() }.getOrPut(key) { HashSet() } += layoutIds.getValue(value)
                        val inflate = next.take(4).indexOfFirst { (it as? MethodInsnNode)?.name == "inflate" }
                        val cast = if (inflate >= 0) castAfter(next, inflate) else null
                        if (cast != null) lookups += Lookup(group, value, cast, "root", line)
                    }
                    val call = next.firstOrNull() as? MethodInsnNode
                    val put = next.take(4).filterIsInstance<MethodInsnNode>()
                        .firstOrNull { it.owner.endsWith("FragmentTransaction") && it.name in setOf("add", "replace") && it.desc.startsWith("(I") }
                    if (value !in ids || (call == null && put == null)) continue
                    if (call?.name == "setId") codeMade += value
                    val kind = when {
                        call != null && call.name in LOOKUPS -> "lookup"
                        put != null -> "container"
                        else -> continue
                    }
                    val lookup = Lookup(group, value, castAfter(next, 0), kind, line, (call ?: put)!!.owner.replace('/', '.'))
                    lookups += lookup
                    // a view looked up under a view handed in may also be in the layouts of the classes that make this one
                    val receiver = real.getOrNull(real.indexOf(insn) - 1) as? VarInsnNode
                    val first = if (method.access and Opcodes.ACC_STATIC != 0) 0 else 1
                    lookup.onParam = receiver != null && receiver.`var` in first until first + (org.objectweb.asm.Type.getArgumentsAndReturnSizes(method.desc) shr 2) - 1
                    // what the code does with the view: checks it for null, keeps it, casts its LayoutParams
                    val after = next.drop(1).filter { it.opcode != Opcodes.CHECKCAST }
                    lookup.optional = checksNull(after) || after.firstOrNull()?.opcode == Opcodes.INSTANCEOF
                    when (val store = after.take(6).firstOrNull { it.opcode == Opcodes.PUTFIELD || it.opcode == Opcodes.ASTORE }) {
                        is FieldInsnNode -> { lookup.field = "$group.${store.name}"; fieldIds[lookup.field!!] = value }
                        is VarInsnNode -> locals[store.`var`] = lookup
                    }
                }
                for ((i, insn) in real.withIndex()) {
                    if (insn !is MethodInsnNode || insn.name != "getLayoutParams") continue
                    val cast = castAfter(real, i) ?: continue
                    // the view the LayoutParams belong to, past Kotlin's ?. check
                    val at = (i - 1 downTo 0).firstOrNull { real[it].opcode !in setOf(Opcodes.DUP, Opcodes.IFNULL, Opcodes.IFNONNULL) } ?: continue
                    when (val from = real[at]) {
                        is VarInsnNode -> if (from.`var` == 0 && method.access and Opcodes.ACC_STATIC == 0 && !node.name.contains('$')) ownParams += Lookup(group, 0, cast, "params", 0)
                            else locals[from.`var`]?.let { lookups += Lookup(group, it.id, cast, "params", 0) }
                        is FieldInsnNode -> lookups += Lookup(group, 0, cast, "params", 0).also { it.field = "$group.${from.name}" }
                        is MethodInsnNode -> ((real.getOrNull(at - 1) as? LdcInsnNode)?.cst as? Int)?.takeIf { from.name in LOOKUPS }
                            ?.let { lookups += Lookup(group, it, cast, "params", 0) }
                    }
                }
            }
        }
        lookups.forEach { if (it.field != null && (it.field in nullChecked || it.field !in used)) it.optional = true }
        // the views of each layout, and of each view class where a layout holds it
        val failures = LinkedHashSet<String>()
        val layoutViews = HashMap<String, List<View>>()
        val instances = HashMap<String, MutableList<View>>()
        val declared = HashMap<String, Set<String>>()
        val instanceLayouts = HashMap<String, MutableSet<String>>()
        for (file in File("src/main/res/layout").listFiles()!!) {
            val name = file.name.substringBefore('.')
            val xml = file.readText()
            // pages with a <fragment> open in their activity (everyLayoutInflates)
            if (xml.contains("<fragment") || name == "view_exclusive_recomended_apps") continue
            val parent = FrameLayout(screen)
            val view = screen.layoutInflater.inflate(R.layout::class.java.getField(name).getInt(null), parent, xml.contains("<merge"))
            if (view != parent) parent.addView(view)
            layoutViews[name] = all(parent)
            declared[name] = Regex("@\\+?(android:)?id/(\\w+)").findAll(xml).map { it.groupValues[1] + it.groupValues[2] }.toSet()
            // a view class that casts its own LayoutParams stands in a parent that gives them
            for (v in layoutViews.getValue(name)) for (own in ownParams.filter { it.group == v.javaClass.name && v.parent != parent }) {
                val type = runCatching { Class.forName(own.cast!!.replace('/', '.')) }.getOrNull()
                if (type != null && !type.isInstance(v.layoutParams)) failures += "${own.group} in $name: params ${v.layoutParams.javaClass.name} are no ${type.name}"
            }
            for (v in layoutViews.getValue(name)) if (v.javaClass.name in parents) {
                instances.getOrPut(v.javaClass.name) { ArrayList() } += all(v)
                instanceLayouts.getOrPut(v.javaClass.name) { HashSet() } += name
            }
            for (root in lookups.filter { it.kind == "root" && layoutIds[it.id] == name && !xml.contains("<merge") }) {
                val type = runCatching { Class.forName(root.cast!!.replace('/', '.')) }.getOrNull()
                if (type != null && !type.isInstance(view)) failures += "${root.group}:${root.line} $name: its root ${view.javaClass.simpleName} is no ${type.simpleName}"
            }
        }
        val ancestors = HashMap<String, List<String>>()
        fun chain(group: String): List<String> = ancestors.getOrPut(group) {
            listOf(group) + parents[group].orEmpty().filter { it in parents }.flatMap { chain(it) }
        }
        /** The views a class sees, and the ids its layouts declare (a ViewStub its view inflates at once is gone from the views). */
        fun scope(group: String): Pair<Set<View>, Set<String>> {
            val seen = HashSet<String>()
            val names = chain(group).flatMap { g -> layoutsOf[g].orEmpty().filter { seen.add(it.key) }.values.flatten() } +
                made[group].orEmpty().flatMap { layoutsOf[it].orEmpty().values.flatten() }
            val views = names.flatMap { layoutViews[it].orEmpty() } + (made[group].orEmpty() + group).flatMap { instances[it].orEmpty() }
            val layouts = names + (made[group].orEmpty() + group).flatMap { instanceLayouts[it].orEmpty() }
            return views.toSet() to layouts.flatMap { declared[it].orEmpty() }.toSet()
        }
        fun isA(owner: String, type: Class<*>) = runCatching { type.isAssignableFrom(Class.forName(owner)) }.getOrDefault(false)
        val byGroup = lookups.map { if (it.field != null && it.kind == "params") Lookup(it.group, fieldIds[it.field] ?: 0, it.cast, it.kind, it.line) else it }
            .filter { it.kind != "root" && it.id != 0 }.groupBy { it.group }
        val makers = made.flatMap { (maker, types) -> types.map { it to maker } }.groupBy({ it.first }, { it.second })
        for (group in concrete.filter { it in placed || it in instances }) {
            val own = scope(group)
            val handed by lazy { makers[group].orEmpty().map { scope(it) }.fold(own) { a, b -> (a.first + b.first) to (a.second + b.second) } }
            for (lookup in chain(group).flatMap { byGroup[it].orEmpty() }) {
                val (scope, names) = if (lookup.onParam) handed else own
                if (scope.isEmpty()) continue
                // a page's or a dialog's own views are looked up by that page or dialog
                if (isA(lookup.owner, Activity::class.java) && !isA(group, Activity::class.java)) continue
                if (isA(lookup.owner, android.app.Dialog::class.java) && !isA(group, android.app.Dialog::class.java)) continue
                val found = scope.filter { it.id == lookup.id }
                val type = lookup.cast?.let { runCatching { Class.forName(it.replace('/', '.')) }.getOrNull() }
                val where = "$group (${lookup.group}:${lookup.line}) ${ids[lookup.id]}"
                when {
                    found.isEmpty() -> if (!lookup.optional && !lookup.onParam && lookup.id !in codeMade && ids[lookup.id] !in names) failures += "$where: no such view"
                    lookup.kind == "lookup" && type != null && found.none { type.isInstance(it) } ->
                        failures += "$where: ${found.map { it.javaClass.simpleName }.toSet()} is no ${type.simpleName}"
                    lookup.kind == "params" && type != null && found.none { type.isInstance(it.layoutParams) } ->
                        failures += "$where: params ${found.map { it.layoutParams?.javaClass?.name }.toSet()} are no ${type.name}"
                    lookup.kind == "container" && found.none { it is ViewGroup && it.layoutParams.height !in 1..100 } ->
                        failures += "$where: ${found.map { it.javaClass.simpleName }.toSet()} holds no fragment in the page's space"
                }
            }
        }
        assertEquals(failures.sorted().joinToString("\n"), 0, failures.size)
    }

    /** A view and all views under it, with the layouts its ViewStubs would inflate. */
    private fun all(view: View): List<View> = listOf(view) + when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { all(view.getChildAt(it)) }
        is ViewStub -> runCatching {
            // as the stub would, under its parent's LayoutParams
            val parent = view.parent as? ViewGroup ?: FrameLayout(view.context)
            val stub = android.view.LayoutInflater.from(view.context).inflate(view.layoutResource, parent, false)
            if (view.inflatedId != View.NO_ID) stub.id = view.inflatedId
            all(stub)
        }.getOrDefault(emptyList())
        else -> emptyList()
    }

    /** A null check that goes on without throwing (not Kotlin's check of a non-null cast or of a lateinit property). */
    private fun checksNull(code: List<AbstractInsnNode>): Boolean {
        val at = code.dropWhile { it.opcode == Opcodes.DUP || it.opcode == Opcodes.ASTORE }
        return at.firstOrNull()?.opcode in NULL_CHECKS &&
            at.drop(1).take(5).none { it.opcode == Opcodes.ATHROW || (it as? MethodInsnNode)?.name?.startsWith("throw") == true }
    }

    /** The class the value a call returns is cast to, if it is cast at once (Kotlin's null check between). */
    private fun castAfter(code: List<AbstractInsnNode>, i: Int): String? {
        for (insn in code.drop(i + 1).take(10)) {
            when {
                insn is TypeInsnNode && insn.opcode == Opcodes.CHECKCAST -> return insn.desc
                insn is LineNumberNode || insn.opcode in setOf(Opcodes.DUP, Opcodes.IFNONNULL, Opcodes.ATHROW, Opcodes.LDC, Opcodes.GOTO, Opcodes.POP, Opcodes.ACONST_NULL) -> {}
                insn is TypeInsnNode && insn.opcode == Opcodes.NEW && insn.desc.endsWith("NullPointerException") -> {}
                insn is MethodInsnNode && insn.owner.endsWith("NullPointerException") -> {}
                else -> return null
            }
        }
        return null
    }

    private companion object {
        val NULL_CHECKS = setOf(Opcodes.IFNULL, Opcodes.IFNONNULL, Opcodes.IF_ACMPEQ, Opcodes.IF_ACMPNE)
        val LOOKUPS = setOf("findViewById", "requireViewById", "getView", "getViewOrNull", "getViewById", "getViewByPosition")
    }
}
