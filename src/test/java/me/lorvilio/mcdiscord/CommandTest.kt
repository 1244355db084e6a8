package me.lorvilio.mcdiscord

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The jobs that need no backend: start, stop and every /discord setting.
 */
class CommandTest {

    @TempDir lateinit var root: File
    lateinit var server: Server

    @BeforeEach fun start() { server = Server(root) }

    @AfterEach fun stop() = server.server.stop()

    /**
     * `MC_DISCORD` is the plug-in's folder under `plugins/`, so this parses the settings file it
     * writes.
     */
    private fun saved(): JsonObject =
        JsonParser.parseString(File(root, "plugins/MC_DISCORD/config.json").readText()).asJsonObject

    @Test fun `start writes the defaults, fails to fetch the backend URL, and settings survive a restart`() {
        server.await("[SEVERE] [BDI] Could not fetch backend URL from gist.")
        // The full default file, with every key listed in order: the webhook is off and empty,
        // there is no channel or invite URL, and all three toggles are on.
        assertEquals(
            """{"webhookUrl":"","webhookEnabled":false,"channelId":"","joinLeaveEnabled":true,"serverStatusEnabled":true,"botInviteUrl":"","broadcastMentionsEnabled":true}""",
            saved().toString()
        )
        server.run("discord joinleave")
        server.server.stop()
        // Starting a new server on the same root reloads the saved file, so the toggle made before
        // the stop shows up in `info`.
        server = Server(root)
        assertTrue("[to console] §7Join/Leave   : §cdisabled" in server.run("discord info"))
    }

    @Test fun `no argument or an unknown one shows the help`() {
        val help = server.run("discord")
        // The help is eleven console lines, and an unknown subcommand prints exactly the same
        // lines.
        assertEquals(11, help.size)
        assertEquals(help, server.run("discord nonsense"))
    }

    @Test fun `webhook saves a Discord URL, refuses others, and toggles`() {
        assertEquals(listOf("[to console] §cNo webhook URL set. Run §e/discord webhook <url>§c first."), server.run("discord webhook"))
        // Only `discord.com` webhook URLs are accepted, and a rejected one leaves the saved URL
        // empty.
        assertEquals("[to console] §cInvalid webhook URL. It should look like:", server.run("discord webhook https://example.com/api/webhooks/1/x")[0])
        assertEquals("", saved()["webhookUrl"].asString)
        // Saving a URL does not enable it; a bare `discord webhook` then toggles it on.
        assertEquals(
            listOf("[to console] §a✔ Webhook URL saved.", "[to console] §7Webhook is §cdisabled§7. Run §e/discord webhook§7 to toggle."),
            server.run("discord webhook https://discord.com/api/webhooks/1/tok-en")
        )
        assertEquals("https://discord.com/api/webhooks/1/tok-en", saved()["webhookUrl"].asString)
        assertEquals(listOf("[to console] §7Webhook → §aENABLED"), server.run("discord webhook"))
        assertTrue(saved()["webhookEnabled"].asBoolean)
    }

    @Test fun `channel saves the id, or shows its usage`() {
        assertEquals(listOf("[to console] §cUsage: /discord channel <id>"), server.run("discord channel"))
        assertEquals("[to console] §a✔ Channel set to §e42§a.", server.run("discord channel 42")[0])
        assertEquals("42", saved()["channelId"].asString)
    }

    @Test fun `joinleave, server and mentions each toggle and save their setting`() {
        // All three settings default to true, so the first toggle of each must report `DISABLED`
        // and save `false`.
        for ((command, key) in listOf("joinleave" to "joinLeaveEnabled", "server" to "serverStatusEnabled", "mentions" to "broadcastMentionsEnabled")) {
            assertTrue(server.run("discord $command").single().endsWith("§cDISABLED"), command)
            assertFalse(saved()[key].asBoolean, key)
        }
    }

    @Test fun `info links the webhook URL while the webhook is enabled, or says it is not set`() {
        // `info` is seven lines, and the seventh (index 6) is the webhook URL line.
        assertEquals(7, server.run("discord info").size)
        server.run("discord webhook https://discord.com/api/webhooks/1/tok")
        server.run("discord webhook")
        // An invalid URL is refused and leaves the saved one unchanged, which the link below still
        // shows.
        server.run("discord webhook not-a-url")
        assertTrue(server.run("discord info")[6].contains(""""clickEvent":{"action":"open_url","value":"https://discord.com/api/webhooks/1/tok"}"""))
        server.server.stop()
        // A file holding only `webhookEnabled` leaves the URL missing, which `info` reports as not
        // set even while enabled.
        File(root, "plugins/MC_DISCORD/config.json").writeText("""{"webhookEnabled":true}""")
        server = Server(root)
        assertEquals("[to console] §7Webhook URL  : §cnot set", server.run("discord info")[6])
    }

    @Test fun `add-bot without an invite URL says it is not available`() {
        // With no backend, no invite URL is ever fetched, so it stays empty.
        assertEquals(listOf("[to console] §cBot invite link not available yet — make sure you're connected."), server.run("discord add-bot"))
    }

    @Test fun `only operators may run or complete the command`() {
        server.run("join Bob")
        server.run("join Ops op")
        // Bob is not an operator, so he is refused and the setting stays at its default.
        server.run("cmd Bob discord joinleave")
        server.await("[to Bob] §cYou don't have permission to use this command.")
        assertTrue(saved()["joinLeaveEnabled"].asBoolean)
        server.run("tab Bob discord s")
        server.run("tab Ops discord re")
        server.await("[tab Bob] ")
        server.await("[tab Ops] reconnect")
        // Bob's completion list is empty even for a prefix that matches `server`, while the
        // operator gets `reconnect` for `re`.
        assertEquals("[tab Bob] ", server.lines().first { it.startsWith("[tab Bob]") })
    }
}
