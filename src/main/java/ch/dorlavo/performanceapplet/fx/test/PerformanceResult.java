package ch.dorlavo.performanceapplet.fx.test;

import ch.dorlavo.performanceapplet.fx.util.SpeedTestConstants;
import ch.dorlavo.speedtest.library.data.dns.DnsResult;
import ch.dorlavo.speedtest.library.data.icmp.IcmpResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpDownloadResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpFirstConnectResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpRttResult;
import ch.dorlavo.speedtest.library.data.tcp.TcpUploadResult;
import ch.dorlavo.speedtest.library.data.traceroute.TraceRouteResult;
import ch.dorlavo.speedtest.library.data.utils.DoubleLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper result class for complete information.
 *
 */
public class PerformanceResult
{

	/**
	 * Epoch-style long set only through setTimestamp; it stays 0 until then.
	 */
	private long timestamp;
	/**
	 * testId and seriesId are set once in the constructor and have no setters, so they are fixed
	 * for the life of the object.
	 */
	private long testId;
	private long seriesId;
	private List<String> connectionTypeList;

	/*
	 * Helper fields for speedtest and network context
	 */
	private String connectionType = SpeedTestConstants.NOT_AVAILABLE;
	/**
	 * Like connectionType, these start as NOT_AVAILABLE ("n/a") rather than null. The setters
	 * store whatever they are given, null included.
	 */
	private String userLocation = SpeedTestConstants.NOT_AVAILABLE;
	private String testServer = SpeedTestConstants.NOT_AVAILABLE;

	/*
	 * Calculated Values
	 */
    private double velocity;
    /**
     * These calculated values are written only by calculateAdditionalValues. They stay 0 until it
     * runs with both locations present. -1 and -1001 are sentinels set there.
     */
    private double distance;
    private double accuracy;
    private double distanceDurationInSeconds;

	/*
	 * Test result fields
	 */
	private boolean success;
	/**
	 * Null until set; success defaults to false.
	 */
	private String errorMessage;
	private TcpDownloadResult downloadResult;
	private TcpUploadResult uploadResult;
	private long rttCount;
	private TcpRttResult rttResult;
	private long icmpCount;
	private IcmpResult icmpResult;
    private long icmpGatewayCount;
    private IcmpResult icmpResultGateway;
	private DnsResult dnsResult;
	private TraceRouteResult traceRouteResult;
	private TcpFirstConnectResult fctResult;

	/*
	 * Test location details
	 */
	private DoubleLocation downloadLocationStart;
	/**
	 * Of these eight locations, calculateAdditionalValues reads only downloadLocationStart and
	 * rttLocationEnd.
	 */
	private DoubleLocation downloadLocationEnd;
	private DoubleLocation uploadLocationStart;
	private DoubleLocation uploadLocationEnd;
	private DoubleLocation rttLocationStart;
	private DoubleLocation rttLocationEnd;
	private DoubleLocation fctLocationStart;
	private DoubleLocation fctLocationEnd;

	/**
	 * Will create speedtest result container based on parameters
	 *
	 * @param testId Test ID
	 * @param seriesId Series ID of test run
	 */
	public PerformanceResult(
			final long testId,
			final long seriesId)
	{
		// The list starts empty, so getConnectionTypeList returns null only if null was passed to
		// setConnectionTypeList.
		connectionTypeList = new ArrayList<String>();

		this.testId = testId;
		this.seriesId = seriesId;
	}

	/*
	 * Get methods
	 */
	public long getTestId()
	{
		return testId;
	}

	public long getSeriesId()
	{
		return seriesId;
	}

	/*
	 * Set methods
	 */
	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	/*
	 * Get methods
	 */
	public long getTimestamp()
	{
		return timestamp;
	}

	/*
	 * Set methods
	 */
	public void setConnectionType(String connectionType)
	{
		this.connectionType = connectionType;
	}

	/*
	 * Get methods
	 */
	public String getConnectionType()
	{
		return connectionType;
	}

	/*
	 * Set methods
	 */
	public void setUserLocation(String userLocation)
	{
		this.userLocation = userLocation;
	}

	/*
	 * Get methods
	 */
	public String getUserLocation()
	{
		return userLocation;
	}

	/*
	 * Set methods
	 */
	public void setTestServer(String testServer)
	{
		this.testServer = testServer;
	}

	/*
	 * Get methods
	 */
	public String getTestServer()
	{
		return testServer;
	}

	/*
	 * Set methods
	 */
	public void setDownloadResult(final TcpDownloadResult result)
	{
		downloadResult = result;
	}

	/*
	 * Get methods
	 */
	public TcpDownloadResult getDownloadResult()
	{
		return downloadResult;
	}

	/*
	 * Set methods
	 */
	public void setUploadResult(final TcpUploadResult result)
	{
		uploadResult = result;
	}

	/*
	 * Get methods
	 */
	public TcpUploadResult getUploadResult()
	{
		return uploadResult;
	}

	/*
	 * Set methods
	 */
	public void setRttCount(long packets)
	{
		rttCount = packets;
	}

	/*
	 * Get methods
	 */
	public long getRttCount()
	{
		return rttCount;
	}

	/*
	 * Set methods
	 */
	public void setRttResult(final TcpRttResult result)
	{
		rttResult = result;
	}

	/*
	 * Get methods
	 */
	public TcpRttResult getRttResult()
	{
		return rttResult;
	}

	public long getIcmpCount()
	{
		return icmpCount;
	}

	public void setIcmpCount(long icmpCount)
	{
		this.icmpCount = icmpCount;
	}

	public IcmpResult getIcmpResult()
	{
		return icmpResult;
	}

	public void setIcmpResult(IcmpResult icmpResult)
	{
		this.icmpResult = icmpResult;
	}

    public long getIcmpGatewayCount()
    {
        return icmpGatewayCount;
    }

    public void setIcmpGatewayCount(long icmpGatewayCount)
    {
        this.icmpGatewayCount = icmpGatewayCount;
    }

    public IcmpResult getIcmpResultGateway()
    {
        return icmpResultGateway;
    }

    public void setIcmpResultGateway(IcmpResult icmpResultGateway)
    {
        this.icmpResultGateway = icmpResultGateway;
    }

	public DnsResult getDnsResult()
	{
		return dnsResult;
	}

	public void setDnsResult(DnsResult dnsResult)
	{
		this.dnsResult = dnsResult;
	}

	public TraceRouteResult getTraceRouteResult()
	{
		return traceRouteResult;
	}

	public void setTraceRouteResult(TraceRouteResult traceRouteResult)
	{
		this.traceRouteResult = traceRouteResult;
	}

	/*
	 * Set methods
	 */
	public void setFctResult(final TcpFirstConnectResult result)
	{
		fctResult = result;
	}

	/*
	 * Get methods
	 */
	public TcpFirstConnectResult getFctResult()
	{
		return fctResult;
	}

	/*
	 * Set methods
	 */
	public void setDownloadLocationStart(final DoubleLocation loc)
	{
		downloadLocationStart = loc;
	}

	/*
	 * Get methods
	 */
	public DoubleLocation getDownloadLocationStart()
	{
		return downloadLocationStart;
	}

	/*
	 * Set methods
	 */
	public void setDownloadLocationEnd(final DoubleLocation loc)
	{
		downloadLocationEnd = loc;
	}

	/*
	 * Get methods
	 */
	public DoubleLocation getDownloadLocationEnd()
	{
		return downloadLocationEnd;
	}

	/*
	 * Set methods
	 */
	public void setUploadLocationStart(final DoubleLocation loc)
	{
		uploadLocationStart = loc;
	}

	/*
	 * Get methods
	 */
	public DoubleLocation getUploadLocationStart()
	{
		return uploadLocationStart;
	}

	/*
	 * Set methods
	 */
	public void setUploadLocationEnd(final DoubleLocation loc)
	{
		uploadLocationEnd = loc;
	}

	/*
	 * Get methods
	 */
	public DoubleLocation getUploadLocationEnd()
	{
		return uploadLocationEnd;
	}

	/*
	 * Set methods
	 */
	public void setRttLocationStart(final DoubleLocation loc)
	{
		rttLocationStart = loc;
	}

	/*
	 * Get methods
	 */
	public DoubleLocation getRttLocationStart()
	{
		return rttLocationStart;
	}

	/*
	 * Set methods
	 */
	public void setRttLocationEnd(final DoubleLocation loc)
	{
		rttLocationEnd = loc;
	}

	/*
	 * Get methods
	 */
	public DoubleLocation getRttLocationEnd()
	{
		return rttLocationEnd;
	}

	/*
	 * Set methods
	 */
	public void setFctLocationStart(final DoubleLocation loc)
	{
		fctLocationStart = loc;
	}

	/*
	 * Get methods
	 */
	public DoubleLocation getFctLocationEnd()
	{
		return fctLocationEnd;
	}

	/*
	 * Set methods
	 */
	public void setFctLocationEnd(final DoubleLocation loc)
	{
		fctLocationEnd = loc;
	}

	/*
	 * Get methods
	 */
	public DoubleLocation getFctLocationStart()
	{
		return fctLocationStart;
	}

	public double getVelocity()
	{
		return velocity;
	}

	public double getDistance()
	{
		return distance;
	}

	public double getAccuracy()
	{
		return accuracy;
	}

	public double getDistanceDurationInSeconds()
	{
		return distanceDurationInSeconds;
	}

	/**
	 * Calculates speed, distance, accuracy and duration based on downloadstart and rtt-end location.
	 */
	public void calculateAdditionalValues()
	{
		// If either location is null, nothing is written, and earlier results or the 0 defaults
		// remain.
		final DoubleLocation locSt = downloadLocationStart;
		final DoubleLocation locE = rttLocationEnd;

		/*
		 * Only if both locations have been saved
		 */
		if (locSt != null && locE != null)
		{
			// Altitude is checked before accuracy, so a fix with altitude -1 and accuracy 0 gives
			// velocity -1, not -1001. The -1001 branch writes only velocity; distance, accuracy
			// and duration keep their previous values.
			if (locSt.getAltitude() == -1 || locE.getAltitude() == -1)
			{
				velocity = -1;
				distance = -1;
				accuracy = (locSt.getAccuracy() + locE.getAccuracy()) / 2.0;
				distanceDurationInSeconds = -1;
			}
			/*
			 * Test valid and test locations.
			 */
			else if (locSt.getAccuracy() <= 0 || locE.getAccuracy() <= 0)
			{
				/*
				 * At least one location is not valid
				 */
				velocity = -1001;
			}
			/*
			 * Valid velocity calculation
			 */
			else
			{
				// Times are treated as milliseconds, at 3,600,000 per hour. Equal times make this
				// zero, so v becomes infinite, or NaN when the distance is also 0.
				final double timeInHours = (locE.getTime() - locSt.getTime()) / (1000.0 * 60.0 * 60.0);
				final double dist = distanceInKMFrom(locSt, locE);
				final double v = dist / timeInHours;
				// Truncates toward zero to a multiple of 5 km/h: 2.2 km in 180000 ms is 44 km/h,
				// then 8.8, then 8, then 40. An end time before the start time gives a negative
				// speed.
				final long vRounded = Double.valueOf(v / 5.0).longValue();

				// Stored in metres: 1.2 km becomes 1200.0.
				distance = dist * 1000.0;
				// Stored in seconds: 90000 ms becomes 90.0.
				distanceDurationInSeconds = (locE.getTime() - locSt.getTime()) / 1000.0;
				accuracy = (locSt.getAccuracy() + locE.getAccuracy()) / 2.0;
				velocity = vRounded * 5;
			}
		}
	}

	/**
	 * Calculates distance between two GPS points.
	 *
	 * @param from Starting point of geographic line.
	 * @param to End point of geographic line
	 * @return Line distance in km
	 */
	private double distanceInKMFrom(final DoubleLocation from, final DoubleLocation to)
	{
		// Haversine on a sphere. Two points one degree of latitude apart on the same longitude
		// come out at about 111.2 km. The order of from and to does not matter, because the
		// differences are only used squared.
		double R = 6371; // Radius of the earth in km
		double dLong = deg2rad(from.getLongitude() - to.getLongitude());
		double dLat = deg2rad(from.getLatitude() - to.getLatitude());
		double a =
				Math.sin(dLat / 2) * Math.sin(dLat / 2) +
				Math.cos(deg2rad(from.getLatitude())) * Math.cos(deg2rad(to.getLatitude())) *
				Math.sin(dLong / 2) * Math.sin(dLong / 2);

		// atan2 keeps the angle well defined when a is close to 0 or 1.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = R * c; // Distance in km

		return d;
	}

	private double deg2rad(double deg)
	{
		// Multiplies by pi/180, so 180 degrees gives pi and 90 gives about 1.5708.
		return deg * 0.017453292519943295;
	}

	/*
	 * Get methods
	 */
	public List<String> getConnectionTypeList()
	{
		// Returns the stored list itself, so changes made by a caller show up in this result.
		return connectionTypeList;
	}

	/*
	 * Set methods
	 */
	public void setConnectionTypeList(final List<String> connectionTypeList)
	{
		// Keeps the given reference without copying it; null is accepted.
		this.connectionTypeList = connectionTypeList;
	}

	/*
	 * Set methods
	 */
	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	/*
	 * Get methods
	 */
	public boolean isSuccess()
	{
		return success;
	}

	/*
	 * Set methods
	 */
	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	/*
	 * Get methods
	 */
	public String getErrorMessage()
	{
		return errorMessage;
	}
}
