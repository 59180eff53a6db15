/*
 * Builds a Blast from a tank with argument 4, then shifts it by mode. Modes 0 and 1 move it a
 * quarter of the tank's size, negative for 0 and positive for 1, along x for directions 0 and 2 or
 * along y for 1 and 3. Modes 2 and 3 move it by its own size plus the tank's and reverse its
 * direction. Other modes keep Blast's placement.
 */
package tank;

public final class Rotator extends Blast {
    public Rotator(GameObject tankRef, int mode) {
        super(tankRef, 4, false);
        if (mode == 0) {
            switch (this.direction) {
                case 0:
                case 2:
                    this.posX -= tankRef.width / 4;
                    break;
                case 1:
                case 3:
                    this.posY -= tankRef.height / 4;
            }
        } else if (mode == 1) {
            switch (this.direction) {
                case 0:
                case 2:
                    this.posX += tankRef.width / 4;
                    break;
                case 1:
                case 3:
                    this.posY += tankRef.height / 4;
            }
        } else if (mode == 2) {
            switch (this.direction) {
                case 0:
                    this.posY += this.height + tankRef.height;
                    this.posX += tankRef.width / 4;
                    break;
                case 1:
                    this.posX += this.width + tankRef.width;
                    this.posY += tankRef.height / 4;
                    break;
                case 2:
                    this.posY -= this.height + tankRef.height;
                    this.posX += tankRef.width / 4;
                    break;
                case 3:
                    this.posX -= this.width + tankRef.width;
                    this.posY += tankRef.height / 4;
            }

            // The new direction is opposite the tank's phase: phase 1 gives 3 and phase 3 gives 1.
            this.direction = (tankRef.phase + 2) % 4;
        } else if (mode == 3) {
            switch (this.direction) {
                case 0:
                    this.posY += this.height + tankRef.height;
                    this.posX -= tankRef.width / 4;
                    break;
                case 1:
                    this.posX += this.width + tankRef.width;
                    this.posY -= tankRef.height / 4;
                    break;
                case 2:
                    this.posY -= this.height + tankRef.height;
                    this.posX -= tankRef.width / 4;
                    break;
                case 3:
                    this.posX -= this.width + tankRef.width;
                    this.posY -= tankRef.height / 4;
            }

            this.direction = (tankRef.phase + 2) % 4;
        }

    }
}
