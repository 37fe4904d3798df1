package com.lanteza.wms.stream;

/** Fast play (trick play) request of a player: speed, direction and how much to skip. */
public class FastPlaySettings
{
	public static final int DIRECTION_FORWARD = 1;
	public static final int DIRECTION_BACKWARD = -1;

	private double speed = 1.0;
	private int direction = DIRECTION_FORWARD;
	private int skipFrames = 0;

	public double getSpeed()
	{
		return speed;
	}

	public void setSpeed(double speed)
	{
		this.speed = speed;
	}

	public int getDirection()
	{
		return direction;
	}

	public void setDirection(int direction)
	{
		this.direction = direction;
	}

	public int getSkipFrames()
	{
		return skipFrames;
	}

	public void setSkipFrames(int skipFrames)
	{
		this.skipFrames = skipFrames;
	}

	public boolean isFastPlay()
	{
		return speed != 1.0 || direction != DIRECTION_FORWARD;
	}
}
