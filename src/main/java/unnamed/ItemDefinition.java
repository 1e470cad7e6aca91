package unnamed;

/**
 * One entry of Game.effectList, read by Game.parseItemList in this field order; removed
 * from the list by id.
 */
public final class ItemDefinition {
   public int id;
   public short kind;
   public short level;
   public int value;
   public int cost;
   public int count;
   public String name;
   public String description;
}
