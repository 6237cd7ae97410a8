public final class Position
  implements Renderable
{
  public int x;
  public int y;
  public int targetX;
  public int targetY;
  public int originX;
  public int originY;
  public int stepsX;
  public int stepsY;

  public final void setX(int paramInt)
  {
    this.x = (paramInt << 8);
  }

  public final void setY(int paramInt) {
    this.y = (paramInt << 8);
  }

  public final int getX() {
    return this.x >> 8;
  }

  public final int getY() {
    return this.y >> 8;
  }

  public final void moveTo(int paramInt1, int paramInt2, int paramInt3) {
    this.targetX = paramInt1 - this.originX << 8;
    this.targetY = paramInt2 - this.originY << 8;
    this.stepsY = (this.stepsX = paramInt3);
    if (paramInt3 == 0) {
      this.x = this.targetX;
      this.y = this.targetY;
    }
  }

  public final void moveY(int paramInt1, int paramInt2)
  {
    this.targetY = paramInt1 - this.originY << 8;
    this.stepsY = paramInt2;
    if (paramInt2 == 0) this.y = this.targetY;
  }

  public final void moveX(int paramInt1, int paramInt2)
  {
    this.targetX = paramInt1 - this.originX << 8;
    this.stepsX = paramInt2;
    if (paramInt2 == 0) this.x = this.targetX;
  }

  public final void update()
  {
    if (this.stepsX > 0) {
      this.stepsX -= 1;
      if (this.stepsX > 0)
        this.x += (this.targetX - this.x) / this.stepsX;
      else {
        this.x = this.targetX;
      }
    }
    if (this.stepsY > 0) {
      this.stepsY -= 1;
      if (this.stepsY > 0)
        this.y += (this.targetY - this.y) / this.stepsY;
      else
        this.y = this.targetY;
    }
  }
}
