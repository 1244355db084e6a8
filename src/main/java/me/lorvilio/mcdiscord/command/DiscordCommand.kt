/*
 * Handles the op-only /discord command and its tab completion. onCommand lowercases the first
 * argument and dispatches on it. Each toggle flips one PluginConfig flag and saves it at once.
 * channel stores the ID and then reconnects through the plugin's connectSocket. webhook either
 * validates and stores a URL or toggles the webhook on and off. info and add-bot render Adventure
 * components with click and hover events. Tab completion offers only first-argument matches from
 * the subcommand list.
 */
package me.lorvilio.mcdiscord.command

import me.lorvilio.mcdiscord.MC_DISCORD

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.event.HoverEvent
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextDecoration

import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter

class DiscordCommand(private val plugin: MC_DISCORD) : CommandExecutor, TabCompleter {

    /**
     * Used only for tab completion; the when block dispatches separately, so a new subcommand has
     * to be added in both places.
     */
    private val subcommands = listOf("webhook", "channel", "joinleave", "server", "mentions", "info", "reconnect", "add-bot")

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        // Returning true after a denial keeps Bukkit from also printing the command's usage text.
        if (!sender.isOp) {
            sender.sendMessage("§cYou don't have permission to use this command.")
            return true
        }
        // With no arguments, help is shown; an unknown subcommand falls through to the same help.
        if (args.isEmpty()) { sendHelp(sender, label); return true }

        // Only the subcommand is lowercased, so "INFO" matches, while values such as args[1] keep
        // their case.
        when (args[0].lowercase()) {

            "add-bot" -> {
                // Stays blank unless the enable-time fetch returned a non-blank invite link.
                val link = plugin.pluginConfig.botInviteUrl
                if (link.isBlank()) {
                    sender.sendMessage("§cBot invite link not available yet — make sure you're connected.")
                    return true
                }
                // The link opens when clicked and is shown in full on hover.
                sender.sendMessage(
                    Component.text("[BDI] ", NamedTextColor.DARK_PURPLE)
                        .append(Component.text("Add the bot to your Discord server: ", NamedTextColor.GRAY))
                        .append(
                            Component.text("[Add Bot]", NamedTextColor.GREEN)
                                .decorate(TextDecoration.UNDERLINED)
                                .clickEvent(ClickEvent.openUrl(link))
                                .hoverEvent(HoverEvent.showText(Component.text(link, NamedTextColor.GREEN)))
                        )
                )
            }

            "webhook" -> {
                // With an argument, a URL is set; with none, the existing webhook is toggled.
                if (args.size >= 2) {
                    // Only args[1] is read; any further words are ignored.
                    val url = args[1].trim()
                    // The URL is stored first because validity is read back through
                    // pluginConfig.isWebhookValid().
                    val previous = plugin.pluginConfig.webhookUrl
                    plugin.pluginConfig.webhookUrl = url
                    if (!plugin.pluginConfig.isWebhookValid()) {
                        // On failure the previous URL is restored, and nothing is saved.
                        plugin.pluginConfig.webhookUrl = previous
                        sender.sendMessage("§cInvalid webhook URL. It should look like:")
                        sender.sendMessage("§7https://discord.com/api/webhooks/<id>/<token>")
                    } else {
                        // Saved only on success, so an invalid URL never reaches disk.
                        plugin.pluginConfig.save()
                        sender.sendMessage("§a✔ Webhook URL saved.")
                        val status = if (plugin.pluginConfig.webhookEnabled) "§aenabled" else "§cdisabled"
                        sender.sendMessage("§7Webhook is $status§7. Run §e/$label webhook§7 to toggle.")
                    }
                } else if (plugin.pluginConfig.webhookUrl.isBlank()) {
                    sender.sendMessage("§cNo webhook URL set. Run §e/$label webhook <url>§c first.")
                } else {
                    // Reached only when a URL is stored; the flag flips, for example from true to
                    // false, and is saved without re-checking the URL.
                    plugin.pluginConfig.webhookEnabled = !plugin.pluginConfig.webhookEnabled
                    plugin.pluginConfig.save()
                    val state = if (plugin.pluginConfig.webhookEnabled) "§aENABLED" else "§cDISABLED"
                    sender.sendMessage("§7Webhook → $state")
                }
            }

            "channel" -> {
                // A missing ID stops here, before anything is saved or reconnected.
                if (args.size < 2) { sender.sendMessage("§cUsage: /$label channel <id>"); return true }
                // The ID is trimmed but not checked for format, and it is saved before
                // reconnecting.
                plugin.pluginConfig.channelId = args[1].trim(); plugin.pluginConfig.save()
                sender.sendMessage("§a✔ Channel set to §e${plugin.pluginConfig.channelId}§a.")
                // Reconnects with the new channel; connectSocket fetches the backend address
                // asynchronously because no URL is passed.
                reconnect(sender)
            }

            "joinleave" -> {
                // The flip and the save happen together, so the setting survives a restart.
                plugin.pluginConfig.joinLeaveEnabled = !plugin.pluginConfig.joinLeaveEnabled; plugin.pluginConfig.save()
                sender.sendMessage("§7Join/Leave messages → ${if (plugin.pluginConfig.joinLeaveEnabled) "§aENABLED" else "§cDISABLED"}")
            }

            "server" -> {
                plugin.pluginConfig.serverStatusEnabled = !plugin.pluginConfig.serverStatusEnabled; plugin.pluginConfig.save()
                sender.sendMessage("§7Server status messages → ${if (plugin.pluginConfig.serverStatusEnabled) "§aENABLED" else "§cDISABLED"}")
            }

            "mentions" -> {
                // This flag decides whether MC_DISCORD.filterMentions leaves @everyone and @here
                // intact.
                plugin.pluginConfig.broadcastMentionsEnabled = !plugin.pluginConfig.broadcastMentionsEnabled; plugin.pluginConfig.save()
                sender.sendMessage("§7Players can send Discord mentions (@everyone/@here) → ${if (plugin.pluginConfig.broadcastMentionsEnabled) "§aENABLED" else "§cDISABLED"}")
            }

            "info" -> {
                sender.sendMessage("§8▬▬▬▬▬ §5Better Discord Integration §8▬▬▬▬▬")
                // A blank channel is shown as "not set" in red instead of an empty value.
                sender.sendMessage("§7Channel      : §f${plugin.pluginConfig.channelId.ifBlank { "§cnot set" }}")
                sender.sendMessage("§7Webhook      : ${toggle(plugin.pluginConfig.webhookEnabled)}")
                sender.sendMessage("§7Join/Leave   : ${toggle(plugin.pluginConfig.joinLeaveEnabled)}")
                sender.sendMessage("§7Server status: ${toggle(plugin.pluginConfig.serverStatusEnabled)}")
                sender.sendMessage("§7Mentions     : ${toggle(plugin.pluginConfig.broadcastMentionsEnabled)}")
                // The URL row appears only while the webhook is enabled.
                if (plugin.pluginConfig.webhookEnabled) {
                    // ifBlank turns a blank URL into null, so a single null check covers the unset
                    // case.
                    val webhookUrl = plugin.pluginConfig.webhookUrl.ifBlank { null }
                    if (webhookUrl == null) {
                        sender.sendMessage("§7Webhook URL  : §cnot set")
                    } else {
                        // The URL is hidden behind a clickable label, and its full text appears
                        // only on hover.
                        sender.sendMessage(
                            Component.text("Webhook URL  : ", NamedTextColor.GRAY)
                                .append(
                                    Component.text("[click to view]", NamedTextColor.AQUA)
                                        .decorate(TextDecoration.UNDERLINED)
                                        .clickEvent(ClickEvent.openUrl(webhookUrl))
                                        .hoverEvent(HoverEvent.showText(Component.text(webhookUrl, NamedTextColor.GRAY)))
                                )
                        )
                    }
                }
                sender.sendMessage("§8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬")
            }

            "reconnect" -> reconnect(sender)

            else -> sendHelp(sender, label)
        }
        return true
    }

    /**
     * The reply reflects only the channel check: true means a connection was started or scheduled,
     * not that it has finished.
     */
    private fun reconnect(sender: CommandSender) {
        val ok = plugin.connectSocket()
        sender.sendMessage(if (ok) "§a✔ Reconnected to Discord." else "§c✘ Failed — set a channel ID first with /discord channel <id>.")
    }

    /**
     * Uses the label the player typed, so the help lines show whichever alias was used.
     */
    private fun sendHelp(sender: CommandSender, label: String) {
        sender.sendMessage("§8▬▬▬▬▬ §5Better Discord Integration §8▬▬▬▬▬")
        sender.sendMessage("§e/$label webhook §7<url>  §8— §7Set the webhook URL")
        sender.sendMessage("§e/$label webhook        §8— §7Enable/disable webhook")
        sender.sendMessage("§e/$label channel §7<id>  §8— §7Set the Discord channel")
        sender.sendMessage("§e/$label joinleave       §8— §7Toggle join/leave messages")
        sender.sendMessage("§e/$label server          §8— §7Toggle server status messages")
        sender.sendMessage("§e/$label mentions        §8— §7Toggle player Discord mentions")
        sender.sendMessage("§e/$label info            §8— §7Show current configuration")
        sender.sendMessage("§e/$label reconnect       §8— §7Reconnect to Discord")
        sender.sendMessage("§e/$label add-bot         §8— §7Get the bot invite link")
        sender.sendMessage("§8▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬")
    }

    /**
     * Non-ops get no suggestions, matching the permission check in onCommand.
     */
    override fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<out String>): List<String> {
        if (!sender.isOp) return emptyList()
        // The partial text is lowercased and prefix-matched: "re" yields only "reconnect", while
        // an empty argument yields all eight subcommands.
        return if (args.size == 1) subcommands.filter { it.startsWith(args[0].lowercase()) } else emptyList()
    }

    /**
     * A lowercase status word for the info listing; the toggle replies use uppercase words
     * instead.
     */
    private fun toggle(v: Boolean) = if (v) "§aenabled" else "§cdisabled"
}
