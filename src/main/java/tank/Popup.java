package tank;

public final class Popup {
    static int[] emptyTiles = { 36, 37 }; // tree tops, drawn over the tanks
    static int[] blockingTiles = { 20, 21, 22, 23, 24, 25, 33 };
    static int[] solidTiles = { 26, 27, 28, 29, 30 };
    static int[] breakableTiles = { 22, 23, 24, 25 };
    static int[] upgradeTiles = { 20, 21 }; // cracked walls: a hit turns id into id + 1

    // marks in the map files where the hero, the enemies (one per type) and the turrets start
    private static final int heroMark = 39;
    private static final int enemyMark = 40;
    private static final int turretMark = 46;

    void loadStage(int number) {
        TileMap map = GameView.stage = new TileMap(GameView.mapImage, Config.tileWidth, Config.tileHeight, number);
        // The array keeps its previous length, so a map with more enemy marks than that throws
        // ArrayIndexOutOfBoundsException.
        EnemyTank[] enemies = GameView.enemies = new EnemyTank[GameView.enemies.length];
        GameView.turretA = GameView.turretB = null;
        int count = 0;
        // from the bottom up: the gates of stage 20 open as its lowest enemies fall
        for (int row = map.getRows() - 1; row >= 0; row--) {
            for (int col = 0; col < map.getCols(); col++) {
                int tile = map.getTile(col, row);
                if (tile == heroMark) {
                    PlayerTank.startX = col * Config.tileWidth;
                    PlayerTank.startY = row * Config.tileHeight;
                } else if (tile >= enemyMark && tile < turretMark) {
                    // Marks 40 to 45 give enemy types 0 to 5.
                    enemies[count++] = new EnemyTank(tile - enemyMark, col * Config.tileWidth, row * Config.tileHeight);
                } else if (tile == turretMark) {
                    Explosion turret = new Explosion(GameView.bossImage, col, row);
                    turret.level = 3;
                    // The first turret found is turretA, counting from the lowest row up; any
                    // later one overwrites turretB.
                    if (GameView.turretA == null) {
                        GameView.turretA = turret;
                    } else {
                        GameView.turretB = turret;
                    }
                } else {
                    continue;
                }
                // Every mark becomes ground tile 6, which tanks can drive over.
                map.setTile(col, row, 6);
            }
        }
        GameView.hero.posX = PlayerTank.startX;
        GameView.hero.posY = PlayerTank.startY;
        GameView.bombDrop = number == 25 ? new BombDrop() : null;
        // The shots of the last stage are dropped with the list.
        Blast.head = null;
        Blast.count = 0;
        GameView.won = GameView.lost = false;
        GameView.phaseOneDone = GameView.phaseTwoDone = GameView.phaseThreeDone = false;
    }

    void show(int number) {
        loadStage(number);
    }
}
