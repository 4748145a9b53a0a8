/*
 * Plugin entry point that creates one GameManager on enable and hands it to both the event
 * listener and the command handler, so commands and events share the same game state. The handler
 * is bound as executor and tab completer for the "privero" command. Disabling the plugin stops any
 * running game.
 */
package dev.privero;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class.
 * Initializes the GameManager, registers event listeners, and wires the /cb command.
 */
public class PriveRo extends JavaPlugin {

    private GameManager gameManager;

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists, so edited settings survive restarts.
        saveDefaultConfig();

        gameManager = new GameManager(this);

        getServer().getPluginManager().registerEvents(
                new EventListener(gameManager), this);

        CommandHandler handler = new CommandHandler(this, gameManager);
        getCommand("privero").setExecutor(handler);
        getCommand("privero").setTabCompleter(handler);

        getLogger().info("PriveRo enabled.");
    }

    @Override
    public void onDisable() {
        // The null check covers an enable that failed before the manager was assigned.
        if (gameManager != null && gameManager.isRunning()) {
            gameManager.stop(false);
        }
        getLogger().info("PriveRo disabled.");
    }

    public GameManager getGameManager() {
        return gameManager;
    }
}
