/*
 * Builds an enemy tank whose type index, 0 to 5 for the six-entry tables, picks its image,
 * starting frame, sight range, speed and health.
 */
package tank;

public final class EnemyTank extends Animated {
	private int[] healthTable = new int[] { 1, 2, 3, 3, 4, 4 };
	private int[] speedTable = new int[] { 3, 3, 2, 2, 1, 1 };
	private int[] rangeTable = new int[] { 8, 8, 8, 8, 8, 8 }; // tiles the tank looks ahead
	
	public EnemyTank(int type, int x, int y) {
		super(Util.getEnemyImage(type));
		posX = x;
		posY = y;
		
		frame = type;
		sightRange = rangeTable[type];
		speed = speedTable[type];
		health = maxHealth = healthTable[type];
		fireDelay = 1200;
	}
}
