package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The option list: on the bare map 1-#-0 opens SelectList kind 23 over the login reply's option
 * table (Strings.subOptions), one check-box group per SubOption.extra. Fire on a group opens or
 * closes it; fire on an option shows that option's name and text.
 */
public class ListsJobTest {
   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.server.addAccount("kay", "pwd");
   }

   @AfterClass
   public static void stop() throws Exception {
      Emulator.logout();
   }

   private static String[] rows(Object list) throws Exception {
      return (String[])Emulator.field("SelectList", list, "rows");
   }

   @Test
   public void aGroupOpensAndItsOptionIsShown() throws Exception {
      // Test order isn't fixed; logging out first makes kay's login go through the form.
      Emulator.logout();
      Emulator.login("kay", "pwd");
      // Three options from the login reply fall into two groups, so the closed list has two rows.
      assertEquals(3, ((Object[])Emulator.get("Strings", null, "subOptions")).length);
      Emulator.keys(49, 35, 48);
      Object list = Emulator.waitFor("SelectList");
      assertEquals(new Short((short)23), Emulator.get("BaseScreen", list, "kind"));
      assertEquals(2, rows(list).length);
      // The full-width plus marks a closed group.
      assertEquals("＋Realm", rows(list)[0]);

      Emulator.key(-5);
      // Opening the first group adds its two options under it: rows 1 and 2.
      assertEquals(4, rows(list).length);
      assertEquals("  |_South", rows(list)[2]);
      // Down twice from row 0 reaches row 2, South.
      Emulator.key(-2);
      Emulator.key(-2);
      Emulator.key(-5);
      Object box = Emulator.waitFor("TextBox");
      assertEquals("South", Emulator.field("TextBox", box, "title"));
      assertEquals("The southern realm.", Emulator.field("TextBox", box, "text"));
      // Fire closes the text and shows the same list object again.
      Emulator.key(-5);
      assertTrue(Emulator.top() == list);

      // Fire on the open group closes it again.
      Emulator.key(-1);
      Emulator.key(-1);
      Emulator.key(-5);
      assertEquals(2, rows(list).length);
      Emulator.key(-7);
      assertTrue(Emulator.top() == null);

      // MicroEmulator reports a second '#' typed with Shift as a repeat: the path opens again.
      Emulator.key(49);
      // A '#' arriving as a repeat still counts as the path's second key.
      Emulator.call("Clock", Emulator.clock(), "keyRepeated", new Object[]{new Integer(35)});
      Emulator.key(48);
      Emulator.waitFor("SelectList");
      Emulator.key(-7);
   }

   @Test
   public void theDetailListShowsTheRecordsAndTheDetailsOfOne() throws Exception {
      Emulator.logout();
      Emulator.login("kay", "pwd");
      Emulator.keys(49, 35, 49);
      Object panel = Emulator.waitFor("ItemListPanel");
      assertEquals(new Short((short)127), Emulator.get("BaseScreen", panel, "kind"));
      assertEquals(2, ((java.util.Vector)Emulator.get("Game", null, "chatLines")).size());
      assertEquals(new Integer(1), Emulator.get("Game", null, "detailChecksum"));
      Object record = Emulator.call("ItemListPanel", panel, "getSelectedItem", new Object[0]);
      assertEquals("Red Banner", Emulator.get("TimeRecord", record, "name"));
      // Fire: the record's menu; its second entry (896) shows the record's details.
      Emulator.key(-5);
      assertTrue(Emulator.field("ItemListPanel", panel, "menu") != null);
      Emulator.key(-2);
      Emulator.key(-5);
      assertTrue(Emulator.field("ItemListPanel", panel, "dialog") != null);
      Emulator.key(-5);
      assertTrue(Emulator.field("ItemListPanel", panel, "dialog") == null);
      // The third entry (897) needs the clan's leader: the stand-in's player leads none, so a notice.
      Emulator.key(-5);
      Emulator.key(-2);
      Emulator.key(-2);
      Emulator.key(-5);
      // Kind 3 is the notice shown instead of the action.
      assertEquals(new Short((short)3), Emulator.get("BaseScreen", Emulator.field("ItemListPanel", panel, "dialog"), "kind"));
      // Fire closes the notice, right soft the list.
      Emulator.key(-5);
      Emulator.key(-7);
      assertTrue(Emulator.top() == null);
      // Closing drops the list (ItemListPanel.refresh).
      assertTrue(Emulator.get("Game", null, "chatLines") == null);
   }
}
