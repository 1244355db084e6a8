package me.lorvilio.mcdiscord

import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The jobs that go over the network, against the backend, gist and webhook stand-in.
 */
class BridgeTest {

    /**
     * Parent of the plug-in's data folder, so a second `Server` on the same root reads the
     * settings the first one saved.
     */
    @TempDir lateinit var root: File
    /**
     * A `var` because the protocol test stops this process and starts one with other environment
     * settings.
     */
    private var backend = Backend("BOT_INVITE_URL" to "https://discord.com/oauth2/authorize?client_id=1")
    /**
     * Every server made in a test, including ones built without `start()`, so `stop()` can shut
     * all of them down.
     */
    private val servers = mutableListOf<Server>()

    /**
     * Starts the server and waits for its startup fetch, which would connect too once a channel is set.
     */
    private fun start() = Server(root).also { servers += it; it.await("[BDI] Channel ID not set") }

    /**
     * A `rename_bot` line on channel 42 shows the socket is open, so later sends have somewhere to
     * go.
     */
    private fun startOnChannel() = start().also { it.run("discord channel 42"); backend.await("[42] rename_bot") }

    /**
     * `runCatching` is needed because many tests already stopped their server, and stopping again
     * submits to a main-thread executor that has been shut down, which throws.
     */
    @AfterEach fun stop() {
        servers.forEach { runCatching { it.server.stop() } }
        backend.stop()
    }

    @Test fun `start fetches both URLs and connects on the stored channel, and stop says goodbye first`() {
        val first = start()
        assertTrue("[WARNING] [BDI] Channel ID not set. Use /discord channel <id> to configure." in first.lines())
        assertTrue(first.run("discord add-bot")[0].contains(""""clickEvent":{"action":"open_url","value":"https://discord.com/oauth2/authorize?client_id=1"}"""))
        first.run("discord channel 42")
        backend.await("[42] rename_bot {\"suffix\":\"\"}")
        first.server.stop()
        backend.await("[42] disconnected")
        // Each event's index of first appearance must already be in ascending order, so the
        // goodbye and the `OFF` rename reach the backend before the socket closes.
        val order = listOf("server_disconnected", "rename_bot {\"suffix\":\" OFF\"}", "disconnected").map { e -> backend.lines.indexOfFirst { "[42] $e" in it } }
        assertEquals(order.sorted(), order)
        // Clearing the log means the await below can only match a line sent by the restarted
        // server, which reconnects on the stored channel 42.
        backend.lines.clear()
        servers += Server(root)
        backend.await("[42] server_connected {\"content\":\"Server Connected!\"}")
    }

    @Test fun `server status off keeps the connect and stop messages back`() {
        val server = startOnChannel()
        server.run("discord server")
        server.server.stop()
        backend.await("[42] disconnected")
        // The one `server_` line is the connect message from `startOnChannel`; with status off,
        // stopping sends no disconnect message.
        assertEquals(1, backend.lines.count { "server_" in it })
    }

    @Test fun `reconnect needs a channel, then replaces the socket`() {
        val server = start()
        // With no channel set, reconnect fails at once and prints a single line.
        assertEquals("[to console] §c✘ Failed — set a channel ID first with /discord channel <id>.", server.run("discord reconnect").single())
        server.run("discord channel 1")
        backend.await("[1] connected")
        // Changing the channel opens a socket on 2 and closes the one on 1.
        server.run("discord channel 2")
        backend.await("[2] connected")
        backend.await("[1] disconnected")
        assertEquals(listOf("[to console] §a✔ Reconnected to Discord."), server.run("discord reconnect"))
        backend.await("[2] disconnected")
    }

    @Test fun `chat goes to the backend, or to a ready webhook, with mentions defused when they are off`() {
        val server = startOnChannel()
        server.run("join Steve")
        // After splitting off `chat` and the name, the message is only spaces, and the count of
        // two `mc_chat` lines below shows that it is never sent.
        server.run("chat Steve    ")
        server.run("chat Steve hi @everyone")
        backend.await("[42] mc_chat", "\"content\":\"hi @everyone\"", "\"username\":\"Steve\"")
        server.run("discord mentions")
        server.run("chat Steve @here")
        // With mentions off, a zero-width space is inserted after `@`.
        backend.await("[42] mc_chat", "@\u200bhere")
        assertEquals(2, backend.lines.count { "mc_chat" in it })
        server.run("discord webhook https://discord.com/api/webhooks/7/tok")
        // A saved webhook URL is not used until the webhook is switched on.
        server.run("chat Steve not yet enabled")
        backend.await("[42] mc_chat", "not yet enabled")
        server.run("discord webhook")
        server.run("chat Steve over the hook")
        backend.await("webhook 7/tok {", "\"username\":\"Steve\"", "\"content\":\"over the hook\"", "\"avatar_url\":\"https://mc-heads.net/avatar/Steve/64\"")
        assertTrue(backend.lines.none { "mc_chat" in it && "over the hook" in it })
    }

    @Test fun `join and quit report the player while join-leave is on, and the count always`() {
        val server = startOnChannel()
        server.run("join Steve")
        backend.await("[42] player_join {\"username\":\"Steve\"}")
        backend.await("[42] update_status {\"nbr\":1}")
        server.run("discord joinleave")
        server.run("join Alex")
        backend.await("[42] update_status {\"nbr\":2}")
        server.run("quit Alex")
        // Dropping the first two `update_status` lines (counts 1 and 2) makes sure the awaited
        // `{"nbr":1}` is the update sent after Alex quits, not the one from Steve's join.
        awaitLine({ backend.lines.filter { "update_status" in it }.drop(2) }, "{\"nbr\":1}")
        server.run("discord joinleave")
        server.run("quit Steve")
        backend.await("[42] player_left {\"username\":\"Steve\"}")
        backend.await("[42] update_status {\"nbr\":0}")
        assertTrue(backend.lines.none { "player_" in it && "Alex" in it })
    }

    @Test fun `messages and errors from Discord are broadcast in game`() {
        val server = startOnChannel()
        // Writes to the backend's stdin, which pushes a Discord message for channel 42 to the
        // plug-in.
        backend.send("message 42 Alex hello there")
        server.await("[to everyone] ", "\"text\":\"Alex\"", " >> ", "\"text\":\"hello there\"", "\"text\":\"Discord\"")
        backend.send("error 42 no such channel")
        server.await("[to everyone] ", "\"text\":\"no such channel\"", "\"text\":\"[DISCORD ERROR] \"")
    }

    @Test fun `a protocol mismatch tells the operators and closes the socket for good`() {
        backend.stop()
        backend = Backend("PROTOCOL_VERSION" to "2")
        val server = start()
        server.run("join Ops op")
        server.run("join Bob")
        server.run("discord channel 42")
        server.await("[to Ops] ", "Your plugin is outdated! Please update it: ", "\"clickEvent\":{\"action\":\"open_url\"")
        backend.await("[42] disconnected")
        // Leaves time for any reconnect attempt, so a single `connected` line shows the socket
        // stayed closed.
        Thread.sleep(2000)
        assertEquals(1, backend.lines.count { "[42] connected" in it })
        assertTrue(server.lines().none { it.startsWith("[to Bob]") })
    }
}
