/*
 * Checks the settings layer on the same on-disk DataStore the program uses: initMealOptList's
 * repair of stored meal-button lists, get and put round trips, and host switching by environment.
 * Lists are compared as Gson JSON strings, so they must match the defaults' serialization exactly.
 */
import com.fushi.business.base.data.model.bean.orderMeal.defaultFullOptList
import com.fushi.business.base.data.model.bean.orderMeal.defaultFullOrderedOptList
import com.fushi.business.base.data.model.bean.orderMeal.defaultQuickOptList
import com.fushi.business.base.config.HostConfig
import com.fushi.datastore.DataStoreUtils
import com.google.gson.Gson
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class SettingsTest {
    private val gson = Gson()

    /**
     * The empty-string default selects the String key type.
     */
    private fun stored(key: String) = DataStoreUtils.getSyncData(key, "")

    @Test
    fun `initMealOptList replaces missing, unparseable and wrong-size lists and keeps same-size ones`() {
        DataStoreUtils.putSyncData("KEY_QUICK_MEAL_OPT_LIST", "")
        DataStoreUtils.putSyncData("KEY_FULL_MEAL_OPT_LIST", "not a list")
        // A valid JSON list one item shorter than the default, which must still be replaced.
        DataStoreUtils.putSyncData("KEY_FULL_MEAL_ORDERED_OPT_LIST", gson.toJson(defaultFullOrderedOptList.drop(1)))
        initMealOptList()
        assertEquals(gson.toJson(defaultQuickOptList), stored("KEY_QUICK_MEAL_OPT_LIST"))
        assertEquals(gson.toJson(defaultFullOptList), stored("KEY_FULL_MEAL_OPT_LIST"))
        assertEquals(gson.toJson(defaultFullOrderedOptList), stored("KEY_FULL_MEAL_ORDERED_OPT_LIST"))

        // Same length but every show flag false; it is kept, so a stored list is replaced by its
        // size, not its content.
        val sameSize = gson.toJson(defaultQuickOptList.map { it.copy(show = false) })
        DataStoreUtils.putSyncData("KEY_QUICK_MEAL_OPT_LIST", sameSize)
        initMealOptList()
        assertEquals(sameSize, stored("KEY_QUICK_MEAL_OPT_LIST"))
    }

    @Test
    fun `a stored value is read back and a key never put gives the default`() {
        DataStoreUtils.putSyncData("TEST_FLAG", true)
        assertTrue(DataStoreUtils.getSyncData("TEST_FLAG", false))
        assertEquals("none", DataStoreUtils.getSyncData("NEVER_PUT", "none"))
    }

    @Test
    fun `an environment picks its own host and one without an entry keeps prod's`() {
        HostConfig.updateHostUrlDomain<Unit>("test")
        assertEquals("http://127.0.0.1:8082", HostConfig.hostUrlDomain)
        // host.properties is expected to have no staging entry, so prod's domain comes back.
        HostConfig.updateHostUrlDomain<Unit>("staging")
        assertEquals("http://127.0.0.1:8080", HostConfig.hostUrlDomain)
    }
}
