/*
 * Holds one connected peer as a value: four public final fields set once by the constructor, which
 * checks nothing, so any of the strings may be null.
 */
package peers;

/**
 * A peer that the WebRTC page reports as connected (WebAppInterface.setConnectedPeers).
 */
public class PeerInstance {

    public final String peerId;  // the peer's id as the page gives it; messages to the peer are addressed to it
    public final int performanceScore;  // the peer's measured performance score
    public final String instanceName;
    public final String publicKey;

    public PeerInstance(String peerId, int performanceScore, String instanceName, String publicKey) {
        this.peerId = peerId;
        this.performanceScore = performanceScore;
        this.instanceName = instanceName;
        this.publicKey = publicKey;
    }
}
