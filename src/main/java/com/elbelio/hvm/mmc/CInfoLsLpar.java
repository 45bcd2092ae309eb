/*
 * Holds LPAR resource counts for the ls listing as public short fields, and the constructor sets
 * each one to -1 to mean not set. println writes six of these fields as KEY=value pairs and prints
 * * for any field still at -1.
 */
package com.elbelio.hvm.mmc;

// LPAR リスト表示用データ構造体
// LPARリストをMMSから受け取るデータ型
// STGにも対応する場合は、バージョンアップが必要
public class CInfoLsLpar {
    public short cpu;                // LPARのCPU割り当て数
    public short nic;                // LPARのNIK割り当て数
    public short five;               // VirtualServerFI割り当て数
    public short pci_iof;            // LPARのIOF(PCIデバイス)割り当て割り当て数
    public short pci_ioe;            // LPARのIOE(PCIデバイス)割り当て割り当て数
    public short dedcated;           // LPARのDedicatedCPU割り当て数
    public short cpu_dedcated;       // LPARのDedicatedCPU割り当て数
    public short cpu_shared;         // LPARのSharedCUP割り当て数
    public short memsize;            // メモリ容量
    public short vnic_num;           // VirtualNIC登録数
    public short pci_shared;         // SharedPCIデバイス登録数
    public short pci_dedcated;       // DedicatedPCIデバイス登録数

    /**
     * Every field starts at -1 so that println can tell a value the caller never filled in from a
     * real count, including zero.
     */
    public CInfoLsLpar() {
        cpu = -1;
        nic = -1;
        five = -1;
        pci_iof = -1;
        pci_ioe = -1;
        dedcated = -1;
        cpu_dedcated = -1;
        cpu_shared = -1;
        memsize = -1;
        vnic_num = -1;
        pci_shared = -1;
        pci_dedcated = -1;
    }

    /**
     * Writes with System.out.print, so the output stays on the current line. Each pair has a
     * leading space and a trailing comma: with memsize 8 and vnic_num unset the output includes "
     * MEM=8, VNIC=*,".
     */
    public void println() {
        if (cpu_dedcated != -1)
            System.out.print(" DCPU=" + cpu_dedcated + ",");
        else
            System.out.print(" DCPU=" + "*" + ",");
        if (cpu_shared != -1)
            System.out.print(" SCPU=" + cpu_shared + ",");
        else
            System.out.print(" SCPU=" + "*" + ",");
        if (memsize != -1)
            System.out.print(" MEM=" + memsize + ",");
        else
            System.out.print(" MEM=" + "*" + ",");
        if (vnic_num != -1)
            System.out.print(" VNIC=" + vnic_num + ",");
        else
            System.out.print(" VNIC=" + "*" + ",");
        if (five != -1)
            System.out.print(" SFIVE=" + five + ",");
        else
            System.out.print(" SFIVE=" + "*" + ",");
        if (pci_dedcated != -1)
            System.out.print(" DPCI=" + pci_dedcated + ",");
        else
            System.out.print(" DPCI=" + "*" + ",");
    }
}
