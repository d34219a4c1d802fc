/*
 * Stores player accounts in a users table, either in MySQL or in SQLite. Each account holds a
 * name, uuid, last login time and a SHA-256 password hash. MySQL uses one connection opened at
 * construction, while SQLite opens a new connection on each call. Every public method reads
 * database.enabled again to pick its branch. The MySQL branches depend on the connection set up in
 * init, and init only sets it up when that flag was true at construction. userCache mirrors
 * registered names: it is filled from MySQL on startup and then kept up to date by registerUser
 * and deleteUser on both backends.
 */
package me.geri.welcomeMat

import java.security.MessageDigest
import java.sql.Connection
import java.sql.DriverManager

import kotlin.time.Clock

import org.bukkit.entity.Player

class UserManager(private val main: WelcomeMat) {
    /**
     * Set only in init, when database.enabled is true and the MySQL connection succeeds; the
     * SQLite branches never use it.
     */
    private lateinit var connection: Connection

    /**
     * Names of registered users. With database.enabled false it starts empty, since only the MySQL
     * path loads existing rows. A name registered twice appears twice.
     */
    val userCache: MutableList<String> = ArrayList()

    init {
        if (main.config.getBoolean("database.enabled")) run {
            val jdbcUrl =
                "jdbc:mysql://" + main.config.getString("database.host") + ":" + main.config.getString("database.port") + "/" + main.config.getString("database.database")
            try {
                // A missing driver class is only printed; the connection attempt below still runs.
                Class.forName("com.mysql.jdbc.Driver")
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }

            try {
                connection = DriverManager.getConnection(
                    jdbcUrl,
                    main.config.getString("database.user"),
                    main.config.getString("database.password")
                )
            } catch (e: Exception) {
                main.logger.severe("Connection to database could not be established.")
                // This leaves connection uninitialized. WelcomeMat.onEnable checks isEnabled right
                // after construction and stops before registering listeners.
                main.server.pluginManager.disablePlugin(main)
                return@run
            }
            // Checks information_schema for a users table in the configured schema. The aggregate
            // always yields one row, so a single next() is enough.
            val statement =
                connection.prepareStatement("select count(*) as 'count' from information_schema.tables where table_schema = ? and table_name = ?")
            statement.setString(1, main.config.getString("database.database"))
            statement.setString(2, "users")
            val rs = statement.executeQuery()
            rs.next()
            // The table is created only when none exists. Its 64-character hash column fits the
            // hex output of getSha256.
            if (rs.getInt("count") == 0) {
                val createStatement =
                    connection.prepareStatement("CREATE TABLE if not exists `users` ( `id` INT(11) UNSIGNED NOT NULL AUTO_INCREMENT, `name` TEXT NOT NULL COLLATE 'utf8mb4_uca1400_ai_ci', `uuid` TEXT NOT NULL COLLATE 'utf8mb4_uca1400_ai_ci', `last_login` INT(10) UNSIGNED NOT NULL DEFAULT '0', `hash` VARCHAR(64) NULL DEFAULT NULL COLLATE 'utf8mb4_uca1400_ai_ci', PRIMARY KEY (`id`) USING BTREE ) COLLATE='utf8mb4_uca1400_ai_ci' ENGINE=InnoDB ;")
                createStatement.executeUpdate()
                createStatement.close()
            }
            rs.close()
            statement.close()
            // cache the names of all registered users

            val selectStatement = connection.prepareStatement("select name from users")
            val rs2 = selectStatement.executeQuery()
            while (rs2.next()) {
                userCache.add(rs2.getString("name"))
            }
            rs2.close()
            selectStatement.close()
        }
    }

    /**
     * Hashes the UTF-8 bytes of value with SHA-256 and returns 64 lowercase hex characters. The
     * result is deterministic, and validateUser relies on that to compare against the stored hash.
     */
    private fun getSha256(value: String): String {
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            md.update(value.toByteArray())
            bytesToHex(md.digest())
        } catch (ex: Exception) {
            throw RuntimeException(ex)
        }
    }

    private fun bytesToHex(bytes: ByteArray): String {
        val result = StringBuffer()
        for (b in bytes) {
            // Adding 0x100 forces three hex digits, so substring(1) yields a zero-padded pair.
            // Byte 0x0A gives 266, then "10a", then "0a"; byte -1 gives 511, then "1ff", then
            // "ff".
            result.append(((b.toInt() and 0xff) + 0x100).toString(16).substring(1))
        }
        return result.toString()
    }

    /**
     * Overwrites the stored hash on every row with that name. An unknown name updates nothing and
     * reports no error, and userCache is left unchanged.
     */
    fun changePassword(userName: String, password: String) {
        if (!main.config.getBoolean("database.enabled")) {
            // SQLite branches open a connection from the sqlite_jdbc setting and close it before
            // returning. onEnable fills that setting with the data-folder database file when it is
            // missing.
            val sqliteConnection = DriverManager.getConnection(main.config.getString("sqlite_jdbc"))
            val statement = sqliteConnection.prepareStatement("update users set hash = ? where name = ?")
            statement.setString(1, getSha256(password))
            statement.setString(2, userName)
            statement.executeUpdate()
            statement.close()
            sqliteConnection.close()
        } else {
            val statement = connection.prepareStatement("update users set hash = ? where name = ?")
            statement.setString(1, getSha256(password))
            statement.setString(2, userName)
            statement.executeUpdate()
            statement.close()
        }
    }

    /**
     * Deletes every row with that name but removes at most one matching entry from userCache.
     */
    fun deleteUser(userName: String) {
        if (!main.config.getBoolean("database.enabled")) {
            val sqliteConnection = DriverManager.getConnection(main.config.getString("sqlite_jdbc"))
            val statement = sqliteConnection.prepareStatement("delete from users where name = ?")
            statement.setString(1, userName)
            statement.executeUpdate()
            statement.close()
            sqliteConnection.close()
            userCache.remove(userName)
        } else {
            val statement = connection.prepareStatement("delete from users where name = ?")
            statement.setString(1, userName)
            statement.executeUpdate()
            statement.close()
            userCache.remove(userName)
        }
    }

    /**
     * True only when exactly one row has the name, so zero rows and duplicates both give false.
     * Both branches read a single aggregate row.
     */
    fun userExists(userName: String): Boolean {
        var exists = false
        if (!main.config.getBoolean("database.enabled")) {
            val sqliteConnection = DriverManager.getConnection(main.config.getString("sqlite_jdbc"))
            val statement =
                sqliteConnection.prepareStatement("select iif(count(*) = 1, true, false) as 'exists' from users where name = ?")
            statement.setString(1, userName)
            val rs = statement.executeQuery()
            while (rs.next()) {
                if (rs.getBoolean("exists")) {
                    exists = true
                }
            }
            statement.close()
            sqliteConnection.close()
        } else {
            val statement = connection.prepareStatement("select count(*) as 'count' from users where name = ?")
            statement.setString(1, userName)
            val rs = statement.executeQuery()
            while (rs.next()) {
                if (rs.getInt("count") == 1) {
                    exists = true
                }
            }
            statement.close()
        }
        return exists
    }

    /**
     * Inserts a new row without checking for an existing one. It records the current epoch second
     * as last_login and appends the name to userCache.
     */
    fun registerUser(user: Player, password: String) {
        if (!main.config.getBoolean("database.enabled")) {
            val sqliteConnection = DriverManager.getConnection(main.config.getString("sqlite_jdbc"))
            val statement =
                sqliteConnection.prepareStatement("insert into users (name, uuid, last_login, hash) values (?, ?, ?, ?)")
            statement.setString(1, user.name)
            statement.setString(2, user.uniqueId.toString())
            statement.setInt(3, Clock.System.now().epochSeconds.toInt())
            statement.setString(4, getSha256(password))
            statement.executeUpdate()
            statement.close()
            sqliteConnection.close()
            userCache.add(user.name)
        } else {
            val statement =
                connection.prepareStatement("insert into users (name, uuid, last_login, hash) values (?, ?, ?, ?)")
            statement.setString(1, user.name)
            statement.setString(2, user.uniqueId.toString())
            statement.setInt(3, Clock.System.now().epochSeconds.toInt())
            statement.setString(4, getSha256(password))
            statement.executeUpdate()
            statement.close()
            userCache.add(user.name)
        }
    }

    /**
     * True when a row with the player's name holds the hash of password. On a match, last_login is
     * set to the current epoch second for all rows with that name. A missing user gives false.
     */
    fun validateUser(user: Player, password: String): Boolean {
        var valid = false
        if (!main.config.getBoolean("database.enabled")) {
            val sqliteConnection = DriverManager.getConnection(main.config.getString("sqlite_jdbc"))
            val statement =
                sqliteConnection.prepareStatement("select iif(hash = ?, true, false) as 'valid' from users where name = ?")
            statement.setString(1, getSha256(password))
            statement.setString(2, user.name)
            val rs = statement.executeQuery()
            while (rs.next()) {
                if (rs.getBoolean("valid")) {
                    valid = true
                    // update last_login date
                    val updateStatement =
                        sqliteConnection.prepareStatement("update users set last_login = ? where name = ?")
                    updateStatement.setInt(1, Clock.System.now().epochSeconds.toInt())
                    updateStatement.setString(2, user.name)
                    updateStatement.executeUpdate()
                    updateStatement.close()
                }
            }
            statement.close()
            sqliteConnection.close()
        } else {
            val statement = connection.prepareStatement("select hash from users where name = ?")
            statement.setString(1, user.name)
            val rs = statement.executeQuery()
            while (rs.next()) {
                // Column 1 is hash; a NULL value never equals the computed hex string.
                if (rs.getString(1) == getSha256(password)) {
                    valid = true
                    // update last_login date
                    val updateStatement = connection.prepareStatement("update users set last_login = ? where name = ?")
                    updateStatement.setInt(1, Clock.System.now().epochSeconds.toInt())
                    updateStatement.setString(2, user.name)
                    updateStatement.executeUpdate()
                    updateStatement.close()
                }
            }
            statement.close()
        }
        return valid
    }
}
