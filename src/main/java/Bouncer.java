/**
 * Moves one bouncing object under gravity and keeps a short trail of its past positions. Motion
 * advances only on every second update: the trail shifts, downward speed grows up to 14, and
 * horizontal direction reverses at the side limits. update returns true once the oldest trail
 * point lies below the screen height.
 */
public final class Bouncer {
	public int posX;
	public int posY;
	public int kind;
	public int[][] history;
	public int historyLength;
	
	private int gravity;
	private int xSpeed;
	private int ySpeed;
	private final int threshold;
	private final int limit;
	private int tick;
	
	public Bouncer() {
		threshold = GameScreen.screenHeight;
		limit = GameScreen.screenWidth - 16;
		
		ySpeed = -8;
		
		if (1 == GameScreen.random(2)) {
			xSpeed = 2;
		} else {
			xSpeed = -2;
		}
		
		gravity = 1;
		
		history = new int[6][2];
	}
	
	public final boolean update() {
		boolean hit = false;
		if (1 == (tick & 1)) {
			// Shifts the trail down one place, so index 0 holds the newest point and at most 6
			// points are kept.
			for (int i = historyLength; i >= 1; i--) {
				history[i][0] = history[i-1][0];
				history[i][1] = history[i-1][1];
			}
			history[0][0] = posX;
			history[0][1] = posY;
			if (5 > historyLength) {
				historyLength++;
			}
			
			if (threshold < history[historyLength][1]) {	// ゲームオーバー領域
				hit = true;
			}
			
			if (14 > ySpeed) {
				ySpeed += gravity;
			}
			
			posY += ySpeed;
			
			// 生存領域にいる間のみ
			if (threshold > posY) {
				posX += xSpeed;
				
				if ((limit < posX && 0 < xSpeed)
						|| (10 > posX && 0 > xSpeed)) {
					
					xSpeed *= -1;
				}
			}
			
			tick = -1;
		}
		tick++;
		
		return hit;
	}
}
