package tank;

public final class EnemyTank extends Animated {
	private int[] speedTable = new int[] { 1, 2, 3, 3, 4, 4 };
	private int[] reloadTable = new int[] { 3, 3, 2, 2, 1, 1 };
	private int[] healthTable = new int[] { 8, 8, 8, 8, 8, 8 };
	
	public EnemyTank(int type, int x, int y) {
		super(Util.getTileImage(type));
		posX = x;
		posY = y;
		
		frame = type;
		frameCount = healthTable[type];
		speed = reloadTable[type];
		health = maxHealth = speedTable[type];
		fireDelay = 1200;
	}
}
