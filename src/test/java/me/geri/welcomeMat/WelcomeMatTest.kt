/*
 * End-to-end checks of the WelcomeMat plugin: a test may write config.yml with configure, calls
 * start, feeds lines through run, then asserts on the text gathered in output and on rows read
 * straight from the plugin's database over JDBC. configure before start edits the bundled
 * defaults. After start it only changes the file, which the plugin sees after a reload command or
 * its own auto reload. output grows for the whole test unless reset, and await covers results that
 * arrive from other threads.
 */
package me.geri.welcomeMat

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.security.MessageDigest
import java.sql.DriverManager

import kotlin.io.path.Path
import kotlin.io.path.createTempDirectory

import org.bukkit.Server
import org.bukkit.configuration.file.FileConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test

/** Each test loads the plugin from target/classes into the stand-in server, as the start does, and types console lines. */
class WelcomeMatTest {
    private val output = ByteArrayOutputStream()
    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own
     * directory under target and begins with no database or config.yml.
     */
    private val root = createTempDirectory(Path("target"), "run").toFile()
    /**
     * Must match the plugin's name in plugin.yml, because the server puts a plugin's data folder
     * at plugins/<name> under root.
     */
    private val dataFolder = File(root, "plugins/WelcomeMat")
    /**
     * Used only by the MariaDB test, which needs a database named test on localhost:3306 that
     * accepts root with an empty password, as rows passes.
     */
    private val mariaDb = "jdbc:mysql://localhost:3306/test"
    private lateinit var server: Server

    private fun start() {
        // Each call builds a new Server, which also becomes Bukkit.server; autoflush lets
        // printed() see each line as soon as it is written.
        server = Server(root, PrintStream(output, true))
        server.load(File("target/classes"))
    }

    /** Writes these settings into config.yml (into the defaults before the first start). */
    private fun configure(vararg settings: Pair<String, Any>) {
        val file = File(dataFolder, "config.yml")
        // FileConfiguration(null) has no defaults, so the result holds only the chosen file; once
        // the plugin has written its own config.yml, edits build on that file.
        val config = FileConfiguration(null).apply { load(if (file.exists()) file else File("src/main/resources/config.yml")) }
        // A dotted path creates the nested sections it needs, so messages.register.title.text
        // lands under messages, register and title.
        settings.forEach { (path, value) -> config[path] = value }
        dataFolder.mkdirs()
        config.save(file)
    }

    private fun run(vararg lines: String) = lines.forEach(server::console)

    private fun printed() = output.toString()

    /** Waits for the server to print text, after the last clear. */
    private fun await(text: String) {
        val end = System.currentTimeMillis() + 5000
        // Polls every 20 ms for up to 5 seconds; on timeout fail throws, ending the test with all
        // output so far in its message.
        while (text !in printed()) if (System.currentTimeMillis() > end) fail<Unit>("no \"$text\" in:\n${printed()}") else Thread.sleep(20)
    }

    private fun register(name: String, password: String) {
        run("join $name")
        // Waiting for the registration prompt ensures the join was handled before the password is
        // sent; an unregistered player's chat line becomes the password.
        await("[$name] title: Welcome! | subtitle: Type a new password in chat to register")
        run("chat $name $password")
    }

    private fun rows(sql: String, url: String = "jdbc:sqlite:$dataFolder/WelcomeMat.sqlite") = DriverManager.getConnection(url, "root", "").use {
        val statement = it.createStatement()
        // execute gives true only when the statement returns rows, so an update yields no result
        // set and an empty list.
        val rs = if (statement.execute(sql)) statement.resultSet else null
        // Each row becomes its columns joined by |, e.g. name, hash and two comparisons give
        // Bob|<hash>|1|1.
        generateSequence { if (rs?.next() == true) (1..rs.metaData.columnCount).joinToString("|") { i -> rs.getString(i) } else null }.toList()
    }

    /**
     * Lowercase hex, two digits per byte, 64 characters in all, the form compared against the hash
     * column.
     */
    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun `start writes the database and config, stop logs`() {
        start()
        assertTrue("[INFO] [WelcomeMat] WelcomeMat starting..." in printed() && "|_| |_| |_|" in printed())
        assertEquals(listOf("0"), rows("select count(*) from users"))
        val config = File(dataFolder, "config.yml").readText()
        assertTrue("sqlite_jdbc: jdbc:sqlite:${dataFolder.absolutePath}/WelcomeMat.sqlite" in config && "kick_player_on_password_change: true" in config)
        server.stop()
        assertTrue("[INFO] [WelcomeMat] WelcomeMat stopping..." in printed())
    }

    @Test
    fun `join prompt, register by chat, then login by chat after a rejoin`() {
        start()
        register("Bob", "secret")
        assertTrue("[Bob] effect added BLINDNESS" in printed())
        // uuid <> '' and last_login > 0 come back as 1 and 1, so registration stored a UUID and a
        // login time.
        assertEquals(listOf("Bob|${sha256("secret")}|1|1"), rows("select name, hash, uuid <> '', last_login > 0 from users"))
        run("quit Bob", "join Bob")
        await("[Bob] title: Welcome back! | subtitle: Type your password in chat to log in")
        // Zeroing last_login lets the next checks see whether a login updated it: the wrong
        // password leaves 0, the right one sets it again.
        rows("update users set last_login = 0")
        run("chat Bob wrong", "move Bob")
        assertTrue("Bob: failed login attempt" in printed() && "move by Bob cancelled" in printed())
        assertEquals(listOf("0"), rows("select last_login from users"))
        run("chat Bob secret", "move Bob", "chat Bob hello")
        assertTrue("[Bob] effect removed BLINDNESS\n[Bob] title cleared" in printed() && "move by Bob allowed" in printed())
        assertEquals(listOf("1"), rows("select last_login > 0 from users"))
        assertFalse("<Bob> secret" in printed() || "<Bob> wrong" in printed())
        assertTrue("<Bob> hello" in printed())
    }

    @Test
    fun `everything is cancelled before login and allowed after`() {
        start()
        run("join Bob")
        val actions = listOf("move", "interact", "drop", "velocity")
        run(*actions.map { "$it Bob" }.toTypedArray(), "cmd Bob change_password new", "cmd Bob welcomemat")
        actions.forEach { assertTrue("$it by Bob cancelled" in printed()) }
        assertFalse("[Bob] Your password" in printed() || "[Bob] WelcomeMat version" in printed())
        // Bob never registered, so this first chat sets his password and lets him in.
        run("chat Bob secret", *actions.map { "$it Bob" }.toTypedArray(), "cmd Bob welcomemat")
        actions.forEach { assertTrue("$it by Bob allowed" in printed()) }
        assertTrue("[Bob] WelcomeMat version 1.0 by geri!" in printed())
    }

    @Test
    fun `welcomemat version and reload need their permissions`() {
        start()
        register("Bob", "secret")
        // Written after start, this edit reaches the plugin only through a successful reload, so
        // Carl still gets the old title.
        configure("messages.register.title.text" to "Hello!")
        run("cmd Bob welcomemat reload", "join Carl")
        await("[Carl] title: Welcome!")
        assertTrue("[Bob] You do not have permission to execute this command!" in printed())
        run("op Bob", "cmd Bob welcomemat reload", "join Dora")
        await("[Dora] title: Hello!")
        assertTrue("[Bob] Config.yml has been reloaded!" in printed())
        // Clearing the set also drops the permissions every player gets by default, so even the
        // bare command is refused.
        server.getPlayer("Bob")!!.permissions.clear()
        output.reset()
        run("cmd Bob welcomemat")
        assertEquals("[Bob] You do not have permission to execute this command!\n", printed())
    }

    @Test
    fun `welcomemat delete`() {
        start()
        register("Bob", "secret")
        register("Carl", "pw")
        // Lines without cmd go to the console, which holds every permission; Dora never
        // registered.
        run("cmd Bob welcomemat delete Carl", "welcomemat delete Dora", "welcomemat delete Bob")
        assertTrue("[Bob] You do not have permission to delete other players!" in printed() && "User Dora does not exist!" in printed())
        assertTrue("User Bob has been deleted!\nBob was kicked: Your account has been deleted." in printed())
        // With this colour set, the delete below still removes Carl, but the plugin reports that
        // the kick failed, although Carl is online.
        configure("messages.account_deleted.color" to "red")
        run("welcomemat reload", "welcomemat delete Carl")
        assertTrue("User Carl has been deleted!\nUser has been deleted but could not be kicked!" in printed())
        assertEquals(listOf<String>(), rows("select name from users"))
        // The trailing space makes the last argument empty, asking for completions of the next
        // word; no users are left, so the list is empty.
        run("tab Carl welcomemat delete ")
        assertTrue("tab: []" in printed())
    }

    @Test
    fun `welcomemat change_password`() {
        start()
        register("Bob", "secret")
        run("cmd Bob welcomemat change_password Bob new", "welcomemat change_password Dora new", "welcomemat change_password Bob new")
        assertTrue("[Bob] You do not have permission to change other players' passwords!" in printed() && "User Dora does not exist!" in printed())
        assertTrue("Password for user Bob has been changed!\nBob was kicked: Your password has been changed. Please log in again." in printed())
        run("join Bob", "chat Bob secret", "chat Bob new")
        assertTrue("Bob: failed login attempt\n" in printed() && "[Bob] title cleared" in printed())
        configure("messages.password_changed.color" to "red")
        run("welcomemat reload", "welcomemat change_password Bob other")
        assertTrue("Password has been changed but player could not be kicked!" in printed())
        assertEquals(listOf(sha256("other")), rows("select hash from users"))
    }

    @Test
    fun `welcomemat tab completion`() {
        start()
        register("Bob", "secret")
        register("Carl", "pw")
        // Each trailing space asks for the next argument: subcommands, then registered names, then
        // a placeholder for the password.
        run("tab Bob welcomemat ", "tab Bob welcomemat delete ", "tab Bob welcomemat change_password ", "tab Bob welcomemat change_password Bob ")
        assertTrue("tab: [delete, change_password, reload]\ntab: [Bob, Carl]\ntab: [Bob, Carl]\ntab: [<new_password>]" in printed())
    }

    @Test
    fun `change_password for oneself`() {
        start()
        register("Bob", "secret")
        run("cmd Bob change_password", "cmd Bob change_password new")
        assertTrue("[Bob] Correct usage: /change_password <new_password>\n[Bob] Your password has been changed!" in printed())
        assertEquals(listOf(sha256("new")), rows("select hash from users"))
        server.getPlayer("Bob")!!.permissions.clear()
        run("cmd Bob change_password other")
        assertTrue("[Bob] You do not have permission to execute this command!" in printed())
    }

    @Test
    fun `accounts in MariaDB`() {
        // The shared database keeps data between runs, so the table is dropped to start empty.
        DriverManager.getConnection(mariaDb, "root", "").use { it.createStatement().execute("drop table if exists users") }
        configure("database.enabled" to true, "database.database" to "test")
        start()
        assertEquals(listOf("0"), rows("select count(*) from users", mariaDb))
        register("Bob", "secret")
        register("Carl", "pw")
        run("quit Bob", "join Bob", "chat Bob wrong", "chat Bob secret")
        assertTrue("Bob: failed login attempt\n" in printed() && "[Bob] title cleared" in printed())
        run("welcomemat change_password Carl new", "welcomemat delete Bob")
        assertEquals(listOf("Carl|${sha256("new")}"), rows("select name, hash from users", mariaDb))
        server.stop()
        start()
        run("join Dora", "tab Dora welcomemat delete ")
        assertTrue("tab: [Carl]" in printed())
        // Port 1 makes the connection fail; start then loads the plugin again in a new Server.
        configure("database.port" to 1)
        start()
        assertTrue("[SEVERE] [WelcomeMat] Connection to database could not be established." in printed())
        run("join Eve", "move Eve")
        assertTrue("move by Eve allowed" in printed())
    }

    @Test
    fun `auto reload of config yml`() {
        configure("auto_reload_config" to true)
        start()
        run("join Bob")
        await("[Bob] title: Welcome!")
        Thread.sleep(200)
        configure("messages.register.title.text" to "Hello!")
        // With auto reload on, the edited file reaches the plugin without a reload command and Bob
        // is sent the new title.
        await("[Bob] title: Hello!")
        File(dataFolder, "config.yml").writeText("messages: [")
        await("Could not reload config.yml\n[SEVERE] [WelcomeMat] Please check your config.yml\n[SEVERE] [WelcomeMat] If you are still")
    }

    @Test
    fun `a broken messages colour kicks the joining player, not one who left, or disables the plugin`() {
        start()
        run("join Ann")
        await("[Ann] title: Welcome!")
        run("quit Ann")
        Thread.sleep(500)
        // The test expects this value to break the register prompt, so the next joining player is
        // kicked.
        configure("messages.register.subtitle.color" to "red")
        run("welcomemat reload", "join Bob")
        await("Bob was kicked: WelcomeMat is working incorrectly. ☹")
        Thread.sleep(500)
        assertFalse("Could not send title to Ann" in printed())
        // With kicking turned off, the same failure disables the plugin instead.
        configure("functionality.kick_player_if_config_is_incorrect" to false)
        run("welcomemat reload", "join Carl")
        await("WelcomeMat stopping...")
        run("move Carl")
        // Handlers of a disabled plugin are skipped, so Carl can move.
        assertTrue("move by Carl allowed" in printed())
    }
}
