package com.zendeno.agent.data;

/**
 * The measurements taken at one x value, consolidated into their count and the sum of their values,
 * so that sum / count is the mean.
 */
public class ConsolidatedPoint
{
    private final double x;
    private final long count;
    private final double sum;

    public ConsolidatedPoint(double x, long count, double sum)
    {
        this.x = x;
        this.count = count;
        this.sum = sum;
    }

    public double getX()
    {
        return x;
    }

    public long getCount()
    {
        return count;
    }

    public double getSum()
    {
        return sum;
    }
}
