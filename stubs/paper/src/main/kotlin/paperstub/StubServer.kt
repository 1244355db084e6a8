// Stand-in for a Paper server: it loads one plug-in, runs the main thread and takes console lines.
// What reaches a player or the console, what is broadcast and what the plug-in logs is printed to
// `out` with who gets it; a Component prints as adventure's JSON, with its click and hover targets.
package paperstub

import io.papermc.paper.event.player.AsyncChatEvent
import java.io.File
import java.io.PrintStream
import java.lang.reflect.Method
import java.net.URLClassLoader
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.system.exitProcess
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.Server
import org.bukkit.command.CommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.yaml.snakeyaml.Yaml

class StubServer(private val out: PrintStream = System.out) : Server {

    private class Registered(val listener: Listener, val method: Method, val info: EventHandler)

    private val mainThread = Executors.newSingleThreadScheduledExecutor { Thread(it, "Server thread") }
    private val asyncPool  = Executors.newCachedThreadPool()
    private val players    = LinkedHashMap<String, StubPlayer>()
    private val handlers   = mutableListOf<Registered>()
    private val console    = Sender("console", true)
    private val everyone   = Sender("everyone", false)
    private lateinit var plugin: JavaPlugin

    override val onlinePlayers get() = players.values.toList()

    /**
     * A plug-in that this server has not enabled, such as one it stopped, may schedule nothing.
     */
    override val scheduler = object : BukkitScheduler {
        override fun runTask(plugin: Plugin, task: Runnable) = runTaskLater(plugin, task, 0)

        override fun runTaskLater(plugin: Plugin, task: Runnable, delay: Long) {
            requireEnabled(plugin)
            mainThread.schedule({ guarded(task::run) }, delay * 50, TimeUnit.MILLISECONDS)
        }

        override fun runTaskAsynchronously(plugin: Plugin, task: Runnable) {
            requireEnabled(plugin)
            asyncPool.execute { guarded(task::run) }
        }
    }

    override val pluginManager = object : PluginManager {
        override fun registerEvents(listener: Listener, plugin: Plugin) {
            listener.javaClass.methods.forEach { m ->
                m.getAnnotation(EventHandler::class.java)?.let { handlers += Registered(listener, m, it) }
            }
            handlers.sortBy { it.info.priority }
        }
    }

    override fun broadcast(message: Component): Int {
        everyone.sendMessage(message)
        return players.size
    }

    private fun requireEnabled(plugin: Plugin) =
        check(plugin === this.plugin) { "Plugin attempted to register task while disabled" }

    /**
     * Reads plugin.yml through the loader, creates the main class with plugins/<name>/ under root
     * as its data folder, and enables it on the main thread.
     */
    fun load(loader: ClassLoader, root: File) {
        val yml = loader.getResourceAsStream("plugin.yml")!!.use { Yaml().load<Map<String, Any>>(it) }
        Bukkit.server = this
        plugin = loader.loadClass(yml["main"] as String).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.server     = this
        plugin.dataFolder = File(root, "plugins/${yml["name"]}")
        plugin.logger     = Logger.getAnonymousLogger().apply { useParentHandlers = false; addHandler(LogPrinter()) }
        plugin.commands   = (yml["commands"] as Map<*, *>).keys.associate { "$it" to PluginCommand() }
        onMain { plugin.onEnable() }
    }

    /**
     * Runs one console line on the main thread and returns once it has run.
     */
    fun console(line: String) = onMain { dispatch(line) }

    /**
     * Disables the plug-in; its tasks that have not run yet are dropped.
     */
    fun stop() {
        onMain { plugin.onDisable() }
        mainThread.shutdownNow()
        asyncPool.shutdownNow()
    }

    private fun dispatch(line: String) {
        val words = line.split(" ")
        if (words[0] == "discord") return command(console, words)
        if (words[0] == "join") {
            val player = StubPlayer(words[1], words.getOrNull(2) == "op")
            players[player.name] = player
            return call(PlayerJoinEvent(player))
        }
        val player = players[words.getOrElse(1) { "" }] ?: return out.println("Unknown line or player: $line")
        when (words[0]) {
            "chat" -> asyncPool.execute { guarded { call(AsyncChatEvent(player, Component.text(line.split(" ", limit = 3).getOrElse(2) { "" }))) } }
            "quit" -> { call(PlayerQuitEvent(player)); players.remove(player.name) }
            "cmd"  -> command(player, words.drop(2))
            "tab"  -> out.println("[tab ${player.name}] " + plugin.getCommand(words[2])?.tabComplete(player, words[2], words.drop(3).toTypedArray()).orEmpty().joinToString(" "))
            else   -> out.println("Unknown line: $line")
        }
    }

    private fun command(sender: CommandSender, words: List<String>) {
        val command = plugin.getCommand(words[0]) ?: return sender.sendMessage("Unknown command: ${words[0]}")
        command.execute(sender, words[0], words.drop(1).toTypedArray())
    }

    /**
     * Handlers run in priority order; a cancelled event skips those with ignoreCancelled.
     */
    private fun call(event: Event) = handlers.filter { it.method.parameterTypes[0].isInstance(event) }.forEach {
        if (!(it.info.ignoreCancelled && event is Cancellable && event.isCancelled)) it.method.invoke(it.listener, event)
    }

    private fun onMain(block: () -> Unit) { mainThread.submit { guarded(block) }.get() }

    private fun guarded(block: () -> Unit) { runCatching(block).onFailure { it.printStackTrace(out) } }

    open inner class Sender(private val who: String, override val isOp: Boolean) : CommandSender {
        override fun sendMessage(message: String)    = out.println("[to $who] $message")
        override fun sendMessage(message: Component) = sendMessage(GsonComponentSerializer.gson().serialize(message))
    }

    inner class StubPlayer(override val name: String, isOp: Boolean) : Sender(name, isOp), Player

    private inner class LogPrinter : Handler() {
        override fun publish(record: LogRecord) = out.println("[${record.level}] ${record.message}")
        override fun flush() {}
        override fun close() {}
    }
}

/**
 * `java -jar paper-server.jar PLUGIN.jar` loads the plug-in with plugins/ in the working directory,
 * then reads console lines until `stop` or the end of input.
 */
fun main(args: Array<String>) {
    val server = StubServer()
    server.load(URLClassLoader(arrayOf(File(args[0]).toURI().toURL()), StubServer::class.java.classLoader), File("."))
    generateSequence(::readLine).takeWhile { it != "stop" }.filter { it.isNotBlank() }.forEach(server::console)
    server.stop()
    exitProcess(0)
}
