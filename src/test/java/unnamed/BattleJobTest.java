package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Battle: the stand-in's Sergeant Vex (cell 8,5) has one row, action 33; choosing it sends r=33 for
 * his rats, and the reply puts the battle on screen in place of the map (BattleScene). Each turn the
 * arrows pick the target among the living foes and fire sends it (r=30); the reply's records play,
 * and once a side is down the result is asked (r=36), the map returns and the outcome is shown.
 */
public class BattleJobTest {
   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.server.addAccount("bran", "pwd");
      Emulator.server.addAccount("cora", "pwd");
   }

   @AfterClass
   public static void stop() throws Exception {
      // Runs once after all tests, whatever account is still logged in.
      Emulator.logout();
   }

   private static int phase() throws Exception {
      return ((Integer)Emulator.get("Clock", null, "battlePhase")).intValue();
   }

   private static String target() throws Exception {
      return (String)Emulator.get("Unit", Emulator.get("Clock", null, "currentTarget"), "title");
   }

   /** Logs in, walks to the start cell (5,4), then right, down, right: facing the sergeant. */
   private static void loginBesideTheSergeant(String name) throws Exception {
      Emulator.logout();
      Emulator.login(name, "pwd");
      // Login must reach screen state 10 before walking.
      assertEquals(new Integer(10), Emulator.get("Clock", null, "screenState2"));
      Emulator.walkTo(5, 4);
      Emulator.key(-4);
      Emulator.key(-2);
      Emulator.key(-4);
   }

   @Test
   public void theSergeantsRowStartsAFightFoughtTurnByTurnUntilTheMapReturns() throws Exception {
      loginBesideTheSergeant("bran");
      // The client's seed= (Clock.requestArea) is 4096, whose dice make the first strike a critical
      // (the struck fighter's sprite makes way for an effect played once: Action.placeSprite).
      java.lang.reflect.Field generator = Emulator.type("Strings").getDeclaredField("generator");
      generator.setAccessible(true);
      Object dice = generator.get(null);
      // Pins only draws with bound 32767, to 4095; every other draw stays random.
      generator.set(null, new java.util.Random() {
         public int nextInt(int bound) {
            return bound == 32767 ? 4095 : super.nextInt(bound);
         }
      });
      Emulator.talk();
      // Polls for up to 5 seconds (50 × 100 ms) for phase 22, the turn prompt.
      for(int i = 0; i < 50 && phase() != 22; ++i) {
         Thread.sleep(100L);
      }
      assertEquals(22, phase());
      // battleLog entries read request code, then the value sent.
      assertEquals("33/161", Emulator.server.battleLog.get(Emulator.server.battleLog.size() - 1));
      assertEquals(2, ((Object[])Emulator.get("Clock", null, "enemyGroup")).length);
      assertEquals("Field Rat", target());
      // -4 steps right through the living foes and wraps after the last; -3 steps back.
      Emulator.key(-4);
      assertEquals("Rat King", target());
      Emulator.key(-4);
      assertEquals("Field Rat", target());
      Emulator.key(-3);
      // The first turn goes to the Rat King, in slot 11.
      Emulator.key(-5);
      assertEquals("30/11", Emulator.server.battleLog.get(Emulator.server.battleLog.size() - 1));
      // Up to 60 seconds. Fire is pressed whenever a turn prompt (phase 22) waits, until phase 10
      // shows the map again.
      for(int i = 0; i < 600 && phase() != 10; ++i) {
         if(phase() == 22) {
            Emulator.key(-5);
         }
         Thread.sleep(100L);
      }
      // Puts back the original generator so later tests roll normal dice.
      generator.set(null, dice);
      Object result = Emulator.waitFor("TextBox");
      assertEquals("36/won", Emulator.server.battleLog.get(Emulator.server.battleLog.size() - 1));
      assertNull(Emulator.get("Clock", null, "enemyGroup"));
      assertTrue(((String)Emulator.field("TextBox", result, "text")).startsWith("Victory"));
   }

   @Test
   public void aFightWithAnNpcWithoutFoesIsRefusedAndTheMapStays() throws Exception {
      loginBesideTheSergeant("cora");
      // Sets the target to 101 and calls handleAction directly, without talking to an NPC.
      Emulator.type("Game").getField("lastTargetId").set(null, new Integer(101));
      Emulator.call("Clock", Emulator.clock(), "handleAction", new Object[]{new Integer(33)});
      Object refusal = Emulator.waitFor("TextBox");
      assertEquals("33/101", Emulator.server.battleLog.get(Emulator.server.battleLog.size() - 1));
      assertTrue(((String)Emulator.field("TextBox", refusal, "text")).startsWith("Nobody here wants a fight"));
      // Confirming closes the refusal.
      Emulator.key(-5);
      assertTrue(Emulator.top() != refusal);
   }
}
