package unnamed

import java.net.InetAddress
import net.dighole.vault.VaultVpnService

// The VPN service the edge configures, and the super node host's resolved addresses.
class ResolvedPeers(val vpnService: VaultVpnService, val serverAddresses: Array<InetAddress>)
