package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Character: on the bare map the key paths 1-7-1, 1-7-7 and 1-7-3 open the attributes (PetPanel 2),
 * the bag (PetScreen 4) and the equipment (PetPanel2 0) of the player; right soft closes each back to
 * the map. A free point spent on the attributes (right arrow, right soft, confirm) reaches the
 * stand-in in d= of the r=12 that follows. In the bag a pet's entries "宠物资料" and "宠物技能" ask
 * for the pet (r=43) and open its card (PetPanel 38) or its skills (SkillBook 39).
 */
public class CharacterJobTest {
   /**
    * Emulator.start runs only once per test run, so accounts and the login carry over from earlier
    * classes.
    */
   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.server.addAccount("gwen", "pwd");
      // PetPanel moves points from level 4 on (PetPanel.canOpen).
      Emulator.server.setLevel("gwen", 5);
      Emulator.server.addAccount("hank", "pwd");
      // login returns early on the map whoever is in, so this logout makes gwen's login go through
      // the form.
      Emulator.logout();
   }

   @AfterClass
   public static void stop() throws Exception {
      Emulator.logout();
   }

   @Test
   public void theKeyPathsOpenTheCharacterScreensAndASpentPointReachesTheServer() throws Exception {
      Emulator.login("gwen", "pwd");
      // Taken before the panel opens; the attribute panel must show this same object, compared by
      // identity below.
      Object player = Emulator.get("Game", null, "localPlayer");

      Emulator.keys(49, 55, 49);
      Object panel = Emulator.waitFor("PetPanel");
      assertEquals(new Short((short)2), Emulator.get("BaseScreen", panel, "kind"));
      assertTrue("the player's attributes", Emulator.get("PetPanel", panel, "pet") == player);
      assertEquals("the stand-in's free points", new Integer(10), stat(player, 79));
      // '6', the right arrow of the class comment, moves the point onto the first attribute.
      Emulator.key(54);
      Emulator.key(-7);
      Emulator.key(-5);
      for(int i = 0; i < 50 && Emulator.server.pointLog.isEmpty(); ++i) {
         Thread.sleep(100L);
      }
      // One point on the first attribute, so the free points drop from 10 to 9.
      assertEquals("gwen: [1, 0, 0, 0, 0, 0] free 9", Emulator.server.pointLog.get(0));
      assertEquals(new Integer(9), stat(player, 79));
      assertEquals(new Integer(1), stat(player, 4));
      Emulator.key(-7);
      assertNull("back to the map", Emulator.top());

      Emulator.keys(49, 55, 55);
      assertEquals(new Short((short)4), Emulator.get("BaseScreen", Emulator.waitFor("PetScreen"), "kind"));
      Emulator.key(-7);
      assertNull(Emulator.top());

      Emulator.keys(49, 55, 51);
      assertEquals(new Short((short)0), Emulator.get("BaseScreen", Emulator.waitFor("PetPanel2"), "kind"));
      // Pup under the cursor: its menu's "宠物资料" asks for it (r=43) and shows its card.
      Emulator.key(-5);
      Emulator.key(-2);
      Emulator.key(-5);
      assertEquals(new Short((short)38), Emulator.get("BaseScreen", Emulator.waitFor("PetPanel"), "kind"));
      // One right soft closes the card, the second the equipment screen.
      Emulator.key(-7);
      Emulator.key(-7);
      assertNull(Emulator.top());
   }

   @Test
   public void aPetsEntriesInTheBagOpenItsCardAndItsSkills() throws Exception {
      // Test order isn't fixed and gwen may still be on the map, where login would do nothing.
      Emulator.logout();
      Emulator.login("hank", "pwd");
      Emulator.keys(49, 55, 55);
      Object bag = Emulator.waitFor("PetScreen");
      // Pup, in slot 20 under the cursor: its menu is use, pet info, pet skills, ...
      Emulator.key(-5);
      Emulator.key(-2);
      Emulator.key(-5);
      Object card = Emulator.waitFor("PetPanel");
      assertEquals(new Short((short)38), Emulator.get("BaseScreen", card, "kind"));
      assertEquals("Pup", Emulator.get("Unit", Emulator.get("PetPanel", card, "pet"), "title"));
      Emulator.key(-7);
      // Closing the card shows the same bag object again, not a new one.
      assertTrue(Emulator.top() == bag);
      Emulator.key(-5);
      // Down twice from the first entry selects the third, the skills.
      Emulator.key(-2);
      Emulator.key(-2);
      Emulator.key(-5);
      Object skills = Emulator.waitFor("SkillBook");
      assertEquals(new Short((short)39), Emulator.get("BaseScreen", skills, "kind"));
      Object bite = ((Object[])Emulator.get("SkillBook", skills, "skills"))[0];
      assertEquals("Bite", Emulator.get("AttributeFormatter", bite, "name"));
      // The skill book first, then the bag.
      Emulator.key(-7);
      Emulator.key(-7);
      assertNull(Emulator.top());
   }

   private static Object stat(Object hero, int key) throws Exception {
      // getStat takes a byte key; call matches by name and argument count only, so the Byte box
      // picks the invocation type.
      return Emulator.call("Hero", hero, "getStat", new Object[]{new Byte((byte)key)});
   }
}
