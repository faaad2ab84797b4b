# Lists the Wi-Fi access points (BSSIDs) that the Wi-Fi interfaces of this computer see, read
# through the native Wi-Fi API (wlanapi.dll). The program dot-sources this file into its
# PowerShell session and calls: Get-WlanBssid | ConvertTo-Json

if (-not ('WlanBssNative' -as [type])) {
    Add-Type -TypeDefinition @'
using System;
using System.Runtime.InteropServices;

public static class WlanBssNative {
    [StructLayout(LayoutKind.Sequential)]
    public struct WLAN_BSS_ENTRY {
        public uint ssidLength;
        [MarshalAs(UnmanagedType.ByValArray, SizeConst = 32)] public byte[] ssid;
        public uint phyId;
        [MarshalAs(UnmanagedType.ByValArray, SizeConst = 6)] public byte[] bssid;
        public int bssType;
        public int phyType;
        public int rssi;
        public uint linkQuality;
        public byte inRegDomain;
        public ushort beaconPeriod;
        public ulong timestamp;
        public ulong hostTimestamp;
        public ushort capabilityInformation;
        public uint centerFrequencyKhz;
        public uint rateSetLength;
        [MarshalAs(UnmanagedType.ByValArray, SizeConst = 126)] public ushort[] rateSet;
        public uint ieOffset;
        public uint ieSize;
    }

    [DllImport("wlanapi.dll")]
    public static extern uint WlanOpenHandle(uint clientVersion, IntPtr reserved, out uint negotiatedVersion, out IntPtr clientHandle);
    [DllImport("wlanapi.dll")]
    public static extern uint WlanCloseHandle(IntPtr clientHandle, IntPtr reserved);
    [DllImport("wlanapi.dll")]
    public static extern uint WlanEnumInterfaces(IntPtr clientHandle, IntPtr reserved, out IntPtr interfaceList);
    [DllImport("wlanapi.dll")]
    public static extern uint WlanGetNetworkBssList(IntPtr clientHandle, ref Guid interfaceGuid, IntPtr ssid,
        int bssType, bool securityEnabled, IntPtr reserved, out IntPtr bssList);
    [DllImport("wlanapi.dll")]
    public static extern void WlanFreeMemory(IntPtr memory);
}
'@
}

function Get-WlanBssid {
    $phyTypes = @{ 4 = '802.11a'; 5 = '802.11b'; 6 = '802.11g'; 7 = '802.11n'; 8 = '802.11ac'; 9 = '802.11ad'; 10 = '802.11ax'; 11 = '802.11be' }
    $entrySize = [Runtime.InteropServices.Marshal]::SizeOf([type][WlanBssNative+WLAN_BSS_ENTRY])
    $version = 0
    $handle = [IntPtr]::Zero
    if ([WlanBssNative]::WlanOpenHandle(2, [IntPtr]::Zero, [ref]$version, [ref]$handle) -ne 0) { return }
    try {
        $interfaceList = [IntPtr]::Zero
        if ([WlanBssNative]::WlanEnumInterfaces($handle, [IntPtr]::Zero, [ref]$interfaceList) -ne 0) { return }
        try {
            # WLAN_INTERFACE_INFO_LIST: item count, current index, then 532-byte items starting with the GUID
            $count = [Runtime.InteropServices.Marshal]::ReadInt32($interfaceList, 0)
            for ($i = 0; $i -lt $count; $i++) {
                $guidBytes = New-Object byte[] 16
                [Runtime.InteropServices.Marshal]::Copy([IntPtr]($interfaceList.ToInt64() + 8 + $i * 532), $guidBytes, 0, 16)
                $guid = New-Object Guid (, $guidBytes)
                $bssList = [IntPtr]::Zero
                # bssType 3 = any, no SSID filter
                if ([WlanBssNative]::WlanGetNetworkBssList($handle, [ref]$guid, [IntPtr]::Zero, 3, $false, [IntPtr]::Zero, [ref]$bssList) -ne 0) { continue }
                try {
                    # WLAN_BSS_LIST: total size, item count, then the entries
                    $items = [Runtime.InteropServices.Marshal]::ReadInt32($bssList, 4)
                    for ($j = 0; $j -lt $items; $j++) {
                        $entryPtr = [IntPtr]($bssList.ToInt64() + 8 + $j * $entrySize)
                        $e = [Runtime.InteropServices.Marshal]::PtrToStructure($entryPtr, [type][WlanBssNative+WLAN_BSS_ENTRY])
                        $mhz = [int]($e.centerFrequencyKhz / 1000)
                        if ($mhz -eq 2484) { $channel = 14; $band = '2.4 GHz' }
                        elseif ($mhz -lt 3000) { $channel = [int](($mhz - 2407) / 5); $band = '2.4 GHz' }
                        elseif ($mhz -lt 5925) { $channel = [int](($mhz - 5000) / 5); $band = '5 GHz' }
                        else { $channel = [int](($mhz - 5950) / 5); $band = '6 GHz' }
                        # rates are in units of 500 kbit/s, the high bit marks a basic rate
                        $maxRate = 0
                        for ($r = 0; $r -lt $e.rateSetLength -and $r -lt 126; $r++) {
                            $rate = ($e.rateSet[$r] -band 0x7FFF) / 2
                            if ($rate -gt $maxRate) { $maxRate = $rate }
                        }
                        # channel width from the HT (61) and VHT (192) operation elements
                        $width = 20
                        $ie = New-Object byte[] $e.ieSize
                        [Runtime.InteropServices.Marshal]::Copy([IntPtr]($entryPtr.ToInt64() + $e.ieOffset), $ie, 0, $e.ieSize)
                        $p = 0
                        while ($p + 2 -le $ie.Length) {
                            $id = $ie[$p]; $len = $ie[$p + 1]
                            if ($p + 2 + $len -gt $ie.Length) { break }
                            if ($id -eq 61 -and $len -ge 2 -and ($ie[$p + 3] -band 0x04) -and $width -lt 40) { $width = 40 }
                            if ($id -eq 192 -and $len -ge 3) {
                                if ($ie[$p + 2] -eq 1) { $width = if ($ie[$p + 4] -ne 0) { 160 } else { 80 } }
                                elseif ($ie[$p + 2] -ge 2) { $width = 160 }
                            }
                            $p += 2 + $len
                        }
                        [PSCustomObject]@{
                            SSID          = [Text.Encoding]::UTF8.GetString($e.ssid, 0, [Math]::Min($e.ssidLength, 32))
                            BSSID         = ($e.bssid | ForEach-Object { $_.ToString('x2') }) -join ':'
                            SignalQuality = $e.linkQuality
                            RadioType     = $phyTypes[$e.phyType]
                            Channel       = $channel
                            ChannelWidth  = "$width MHz"
                            Band          = $band
                            FrequencyKhz  = $e.centerFrequencyKhz
                            MaxDataRate   = $maxRate
                            Mode          = if ($e.bssType -eq 2) { 'Independent (Ad-hoc)' } else { 'Infrastructure' }
                        }
                    }
                } finally { [WlanBssNative]::WlanFreeMemory($bssList) }
            }
        } finally { [WlanBssNative]::WlanFreeMemory($interfaceList) }
    } finally { [void][WlanBssNative]::WlanCloseHandle($handle, [IntPtr]::Zero) }
}
