/*
 * Callback that receives two ints and one string through onResult.
 */
package unnamed;

public interface ResultListener
{
    void onResult(int iAnalyze, int dmgValue, String sParam1);
}
