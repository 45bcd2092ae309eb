/*
 * Stand-in for the blades' LPAR mover (the agent of each blade's hypervisor, a device that cannot
 * be had here). It serves the MMS's requests on TCP port 23401 of each blade address read from a
 * blade file, and keeps each blade's LPARs in memory, changing them as the requests ask.
 *
 * Start: java -cp target/classes:target/test-classes com.elbelio.hvm.stub.LparMover stubs/blades.txt
 */
package com.elbelio.hvm.stub;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CErrorCode;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.CNetConst;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class LparMover {
	static final int CODE_OK = CMMSHeader.MMSH_ERRCODE_SUCCEED;
	static final int CODE_FAIL = CMMSHeader.MMSH_ERRCODE_FAILIOR;
	static final int MAX_LPAR = 60;
	static final int PCI_ENTRY_SIZE = 74;
	/** Milliseconds between two stages of a migration. */
	public static int stageMillis = Integer.getInteger("standin.stage.ms", 700);

	/** Stages of one migration in the order CMigrationStageMarge merges them: {side, stage}. */
	static final int[][] STAGES = {{1, 0x30}, {0, 0x40}, {0, 0x50}, {1, 0x55}, {1, 0x60}, {1, 0x70}, {1, 0x80}, {0, 0x80}};

	public static class Lpar {
		public int number;
		public String name;
		public long uuidUpper, uuidLower;
		public int sharedCpus, dedicatedCpus, memory;
		public List<Integer> vnics = new ArrayList<>();
		public List<Integer> sfcs = new ArrayList<>(); // bus << 8 | dev << 3 | func
		public boolean inhibited, failed;
		public long stage;

		public int denyAct() {
			return failed ? 0 : inhibited ? 0x10 : 1;
		}
	}

	public static class Blade {
		public String address;
		public long model, hvVer, lmVer, slot;
		public String chassis;
		public int[][] cpuid = new int[2][];
		public List<int[]> pci = new ArrayList<>(); // slot, bus, dev, func, device type
		public StringBuilder lspci = new StringBuilder();
		public final Map<Integer, Lpar> lpars = new TreeMap<>();
		public boolean userInhibited;
	}

	/** A running migration, shared by the source and the destination blade's connection. */
	static class Migration {
		final Blade src, dst;
		final int srcLpar, dstLpar;
		int step;
		boolean aborted;

		Migration(Blade src, int srcLpar, Blade dst, int dstLpar) {
			this.src = src;
			this.srcLpar = srcLpar;
			this.dst = dst;
			this.dstLpar = dstLpar;
		}
	}

	public static final Map<String, Blade> blades = new ConcurrentHashMap<>();
	static final Map<String, Migration> migrations = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		start(Paths.get(args.length > 0 ? args[0] : "stubs/blades.txt"));
		System.out.println("LPAR mover stand-in: " + blades.keySet());
		Thread.currentThread().join();
	}

	/** Loads the blade file and listens on port 23401 of each blade's address. */
	public static void start(Path file) throws IOException {
		load(file);
		for (String address : blades.keySet()) {
			ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByName(address), CNetConst.LPARMOVER_PORTNUM));
			daemon(() -> {
				while (true) {
					try {
						Socket s = server.accept();
						daemon(() -> serve(s));
					} catch (IOException e) {
						return;
					}
				}
			});
		}
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "lpar-mover");
		t.setDaemon(true);
		t.start();
	}

	/** Reads (again) the blade file; every blade's state is replaced by the file's. */
	public static void load(Path file) throws IOException {
		Map<String, Blade> read = new TreeMap<>();
		Blade b = null;
		for (String line : Files.readAllLines(file)) {
			String[] w = line.trim().split("\\s+");
			switch (w[0]) {
			case "blade": b = new Blade(); b.address = w[1]; read.put(w[1], b); break;
			case "model": b.model = number(w[1]); break;
			case "hvver": b.hvVer = number(w[1]); break;
			case "lmver": b.lmVer = number(w[1]); break;
			case "chassis": b.chassis = w[1]; break;
			case "slot": b.slot = number(w[1]); break;
			case "cpuid": b.cpuid[(int) number(w[1])] = new int[] {(int) number(w[2]), (int) number(w[3]), (int) number(w[4]), (int) number(w[5])}; break;
			case "pci": b.pci.add(new int[] {(int) number(w[1]), (int) number(w[2]), (int) number(w[3]), (int) number(w[4]), (int) number(w[5])}); break;
			case "lspci": b.lspci.append(line.trim().substring(6)).append('\n'); break;
			case "lpar":
				Lpar l = new Lpar();
				l.number = (int) number(w[1]);
				l.name = w[2];
				l.uuidUpper = number(w[3]);
				l.uuidLower = number(w[4]);
				l.sharedCpus = (int) number(w[5]);
				l.dedicatedCpus = (int) number(w[6]);
				l.memory = (int) number(w[7]);
				for (int i = 8; i < w.length; i++) {
					for (String v : w[i].substring(w[i].indexOf('=') + 1).split(",")) {
						(w[i].startsWith("vnic=") ? l.vnics : l.sfcs).add(w[i].startsWith("vnic=") ? Integer.parseInt(v) : bdf(v));
					}
				}
				b.lpars.put(l.number, l);
				break;
			default: // blank line or comment
			}
		}
		migrations.clear();
		blades.clear();
		blades.putAll(read);
	}

	static long number(String s) {
		return s.startsWith("0x") ? Long.parseUnsignedLong(s.substring(2), 16) : Long.parseLong(s);
	}

	/** "bus:dev.func" in hex, as lspci writes it. */
	static int bdf(String s) {
		String[] p = s.split("[:.]");
		return Integer.parseInt(p[0], 16) << 8 | Integer.parseInt(p[1], 16) << 3 | Integer.parseInt(p[2], 16);
	}

	/** One connection: requests until the MMS closes it. */
	static void serve(Socket s) {
		try {
			CByteStreamWrapper io = new CByteStreamWrapper(s);
			Blade blade = blades.get(s.getLocalAddress().getHostAddress());
			while (blade != null) {
				ByteBuffer hb = io.recvForce(CMMSHeader.MMSHEADER_SIZE);
				if (hb == null) {
					break;
				}
				CMMSHeader h = new CMMSHeader(hb, 0, CMMSHeader.MMS_PROTOTYPE_F_MMS);
				int req = h.getReqNum();
				ByteBuffer body = null;
				if (req == 7) {
					body = readDefine(io, h);
				} else if (req == 9) {
					body = readMigration(io);
				} else if (h.Length > 0) {
					body = io.recvForce((int) h.Length * 8);
				}
				if (body == null && (h.Length > 0 || req == 7 || req == 9)) {
					break;
				}
				if (body != null) {
					body.flip();
				}
				synchronized (LparMover.class) {
					if (!answer(io, blade, req, body)) {
						break;
					}
				}
				if (req == 9) {
					migrate(io, blade, body);
				}
			}
		} catch (Exception e) {
			// a broken request ends the connection, as a closed one does
		}
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(CNetConst.NETWORK_BYTE_ORDER);
	}

	static void reply(CByteStreamWrapper io, int req, int code, long length, ByteBuffer body) {
		CMMSHeader h = new CMMSHeader(CMMSHeader.MMS_PROTOTYPE_F_MMS);
		h.Request = code | req;
		h.Length = length;
		ByteBuffer out = buffer(CMMSHeader.MMSHEADER_SIZE + (body == null ? 0 : body.position()));
		out.put(h.toByteBuffer().array());
		if (body != null) {
			out.put(body.array(), 0, body.position());
		}
		io.send(out);
	}

	static void replyLong(CByteStreamWrapper io, int req, int code, long value) {
		reply(io, req, code, 1, buffer(8).putLong(value));
	}

	/** Answers one request; false ends the connection. Runs under the class lock. */
	static boolean answer(CByteStreamWrapper io, Blade blade, int req, ByteBuffer body) {
		switch (req) {
		case 1: // query blade
			ByteBuffer q = buffer(52 + 40 + blade.chassis.length());
			long present = 0;
			for (int n : blade.lpars.keySet()) {
				present |= 1L << (n - 1);
			}
			q.putLong(present).putLong(blade.model).putLong(blade.chassis.length()).putLong(blade.slot);
			q.putLong(blade.lmVer).putLong(blade.hvVer).putInt(2);
			for (int leaf = 0; leaf < 2; leaf++) {
				q.putInt(leaf);
				for (int r : blade.cpuid[leaf]) {
					q.putInt(r);
				}
			}
			q.put(blade.chassis.getBytes(StandardCharsets.US_ASCII));
			reply(io, req, CODE_OK, 6, q);
			return true;
		case 2: // LPAR information
			Lpar l = blade.lpars.get((int) body.getLong());
			if (l == null) {
				reply(io, req, CODE_FAIL, 0, null);
			} else {
				lparInfo(io, blade, l);
			}
			return true;
		case 3: // LPAR inhibit on
		case 4: // LPAR inhibit off
			Lpar inhibited = blade.lpars.get((int) body.getLong());
			if (inhibited != null) {
				inhibited.inhibited = req == 3;
			}
			replyLong(io, req, CODE_OK, 0);
			return true;
		case 5: // user inhibit on
		case 6: // user inhibit off
			blade.userInhibited = req == 5;
			replyLong(io, req, CODE_OK, 0);
			return true;
		case 7:
			return define(io, blade, body);
		case 9: // migration: acknowledged here, carried out by migrate
			return acceptMigration(io, blade, body);
		case 11: // migration information
			Lpar m = blade.lpars.get((int) body.getLong());
			if (m == null) {
				reply(io, req, CODE_FAIL, 0, null);
			} else {
				replyLong(io, req, CODE_OK, m.stage);
			}
			return true;
		case 13:
			abort(io, blade, body);
			return true;
		case 14:
			recover(io, blade, body);
			return true;
		case 15: // PCI list
			byte[] text = blade.lspci.toString().getBytes(StandardCharsets.US_ASCII);
			ByteBuffer p = buffer(16 + PCI_ENTRY_SIZE * blade.pci.size() + text.length);
			p.putInt(blade.pci.size()).putInt(PCI_ENTRY_SIZE).putInt(text.length).putInt(0);
			for (int i = 0; i < blade.pci.size(); i++) {
				int[] e = blade.pci.get(i);
				p.put((byte) i).put((byte) e[0]).put((byte) 0).put((byte) e[1]).put((byte) e[2]).put((byte) e[3]);
				p.put((byte) 0).put((byte) 0).put((byte) e[4]).put((byte) 0).put(new byte[64]);
			}
			p.put(text);
			reply(io, req, CODE_OK, p.position(), p);
			return true;
		default:
			reply(io, req, CODE_FAIL, 0, null);
			return false;
		}
	}

	static final int TAG_LPAR = 0x5241504C, TAG_PCI = 0x00494350, TAG_CPU = 0x00555043, TAG_NAME = 0x454D414E,
			TAG_VNIC = 0x43494E56, TAG_FIVE = 0x45564946, TAG_VNC2 = 0x32434E56;
	static final int VNIC_SIZE = 43, SFC_SIZE = 24;

	/** The LPAR blob: nine header words, name and state, the vNIC table, the SFC table. */
	static byte[] lparBlob(Blade blade, Lpar l) {
		int vnicAt = 36 + 33, sfcAt = vnicAt + VNIC_SIZE * l.vnics.size();
		ByteBuffer b = buffer(sfcAt + SFC_SIZE * l.sfcs.size());
		b.putInt(36).putInt(0).putInt(0).putInt(vnicAt).putInt(sfcAt).putInt(0).putInt(0).putInt(l.vnics.size()).putInt(l.sfcs.size());
		b.put(name32(l.name)).put((byte) (l.failed ? 3 : 1));
		for (int id : l.vnics) {
			b.put((byte) id).putLong(mac(l, id)).put((byte) 0).put((byte) 0).put(new byte[32]);
		}
		for (int i = 0; i < l.sfcs.size(); i++) {
			int a = l.sfcs.get(i);
			b.put((byte) i).put((byte) fcAt(blade, a, -1, -1)[0]).put((byte) (a & 7)).put((byte) 1).put((byte) (a >> 8)).put((byte) (a >> 3 & 0x1F)).put((byte) (a & 7)).put((byte) i);
			b.putLong(0x5000000000000000L | (long) l.number << 24 | a).putLong(0x5100000000000000L | (long) l.number << 24 | a);
		}
		return b.array();
	}

	static void block(ByteBuffer b, int tag, byte[] data) {
		b.putInt(tag).putInt(data.length).put(data);
	}

	static void lparInfo(CByteStreamWrapper io, Blade blade, Lpar l) {
		List<Object[]> blocks = new ArrayList<>();
		blocks.add(new Object[] {TAG_LPAR, lparBlob(blade, l)});
		blocks.add(new Object[] {TAG_PCI, buffer(4).putInt(0).array()});
		blocks.add(new Object[] {TAG_CPU, buffer(20).putInt(l.number).putInt(l.sharedCpus).putInt(l.dedicatedCpus).putInt(l.memory).putInt(l.denyAct()).array()});
		blocks.add(new Object[] {TAG_NAME, name32(l.name)});
		blocks.add(new Object[] {TAG_VNIC, buffer(4).putInt(l.vnics.size()).array()});
		ByteBuffer five = buffer(8 + 4 * l.sfcs.size()).putInt(l.sfcs.size()).putInt(l.sfcs.size());
		l.sfcs.forEach(five::putInt);
		blocks.add(new Object[] {TAG_FIVE, five.array()});
		if (!l.vnics.isEmpty()) {
			ByteBuffer vnc2 = buffer(3 + 2 * l.vnics.size()).put((byte) 0).put((byte) 1).put((byte) l.vnics.size());
			l.vnics.forEach(id -> vnc2.put(id.byteValue()).put((byte) 0));
			blocks.add(new Object[] {TAG_VNC2, vnc2.array()});
		}
		int size = 16;
		for (Object[] bl : blocks) {
			size += 8 + ((byte[]) bl[1]).length;
		}
		ByteBuffer b = buffer(size).putLong(l.uuidLower).putLong(l.uuidUpper);
		for (Object[] bl : blocks) {
			block(b, (Integer) bl[0], (byte[]) bl[1]);
		}
		reply(io, 2, CMMSHeader.MMSH_ERRCODE_SUCCEED_WITH_VERSION | 1 << 24, blocks.size(), b);
	}

	/** Request 7: the LPAR number and the header's Length tagged blocks. */
	static ByteBuffer readDefine(CByteStreamWrapper io, CMMSHeader h) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		if (readOnto(io, all, 8) == null) {
			return null;
		}
		for (int i = 0; i < h.Length; i++) {
			ByteBuffer tag = readOnto(io, all, 8);
			if (tag == null || readOnto(io, all, tag.getInt(4)) == null) {
				return null;
			}
		}
		return collected(all);
	}

	/** Reads n bytes and adds them to out; null when the connection ends first. */
	static ByteBuffer readOnto(CByteStreamWrapper io, ByteArrayOutputStream out, int n) {
		ByteBuffer b = io.recvForce(n);
		if (b != null) {
			out.writeBytes(b.array());
		}
		return b;
	}

	/** What readOnto collected, positioned at its end like a received buffer. */
	static ByteBuffer collected(ByteArrayOutputStream out) {
		return buffer(out.size()).put(out.toByteArray());
	}

	static boolean define(CByteStreamWrapper io, Blade blade, ByteBuffer body) {
		int number = (int) body.getLong();
		Lpar l = new Lpar();
		while (body.remaining() >= 8) {
			int tag = body.getInt();
			byte[] data = new byte[body.getInt()];
			body.get(data);
			if (tag == TAG_LPAR) {
				readBlob(blade, l, ByteBuffer.wrap(data).order(CNetConst.NETWORK_BYTE_ORDER));
			}
		}
		long reason = 0;
		if (number == 0) {
			for (number = 1; number <= MAX_LPAR && blade.lpars.containsKey(number); number++) {
			}
			reason = number > MAX_LPAR ? 1 : 0; // definitions full
		} else if (blade.lpars.containsKey(number) || number > MAX_LPAR) {
			reason = 5; // already defined
		}
		if (reason == 0) {
			l.number = number;
			l.inhibited = true;
			blade.lpars.put(number, l);
		}
		reply(io, 7, reason == 0 ? CODE_OK : CODE_FAIL, 3, buffer(24).putLong(number).putLong(reason).putLong(0));
		return true;
	}

	static void readBlob(Blade blade, Lpar l, ByteBuffer b) {
		int nameAt = b.getInt(0), vnicAt = b.getInt(12), sfcAt = b.getInt(16);
		byte[] name = new byte[32];
		b.position(nameAt);
		b.get(name);
		l.name = new String(name, StandardCharsets.US_ASCII).trim();
		for (int i = 0; i < b.getInt(28); i++) {
			l.vnics.add(b.get(vnicAt + VNIC_SIZE * i) & 0xFF);
		}
		for (int i = 0; i < b.getInt(32); i++) {
			int at = sfcAt + SFC_SIZE * i;
			int a = (b.get(at + 4) & 0xFF) << 8 | (b.get(at + 5) & 0x1F) << 3 | b.get(at + 6) & 7;
			int[] fc = fcAt(blade, -1, b.get(at + 1), b.get(at + 2));
			l.sfcs.add(fc[0] < 0 ? a : fc[1] << 8 | fc[2] << 3 | fc[3]);
		}
	}

	/** The blade's FC function at an address, or at a slot and port (= function); {-1} if none. */
	static int[] fcAt(Blade blade, int address, int slot, int port) {
		for (int[] e : blade.pci) {
			if (e[4] == 3 && (address == (e[1] << 8 | e[2] << 3 | e[3]) || e[0] == slot && e[3] == port)) {
				return e;
			}
		}
		return new int[] {-1};
	}

	/** Request 9: 72 bytes, the PCI map (short count, 8 bytes a pair), the vNIC map (4 bytes a pair). */
	static ByteBuffer readMigration(CByteStreamWrapper io) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		if (readOnto(io, all, 72) == null) {
			return null;
		}
		for (int pairSize : new int[] {8, 4}) {
			ByteBuffer count = readOnto(io, all, 2);
			if (count == null) {
				return null;
			}
			int n = count.getShort(0);
			if (n > 0 && readOnto(io, all, n * pairSize) == null) {
				return null;
			}
		}
		return collected(all);
	}

	static String key(long srcIp, long srcLpar) {
		return srcIp + "/" + srcLpar;
	}

	static boolean acceptMigration(CByteStreamWrapper io, Blade blade, ByteBuffer body) {
		long srcIp = body.getLong(0), srcLpar = body.getLong(8), dstIp = body.getLong(16), dstLpar = body.getLong(24);
		boolean isSrc = body.getInt(68) == 1;
		Blade src = blades.get(CConvertName.IPfromLong(srcIp)), dst = blades.get(CConvertName.IPfromLong(dstIp));
		Migration m = migrations.get(key(srcIp, srcLpar));
		if (!isSrc && src != null && blade == dst && dst.lpars.containsKey((int) dstLpar)) {
			m = new Migration(src, (int) srcLpar, dst, (int) dstLpar);
			migrations.put(key(srcIp, srcLpar), m);
		} else if (!(isSrc && m != null && !m.aborted && m.src == blade && blade.lpars.containsKey((int) srcLpar))) {
			replyLong(io, 9, CODE_FAIL, 1);
			return false;
		}
		replyLong(io, 9, CODE_OK, 0);
		return true;
	}

	/** Reports this side's stages in the merged order, then the end of the migration. */
	static void migrate(CByteStreamWrapper io, Blade blade, ByteBuffer body) throws InterruptedException {
		int side = body.getInt(68);
		Migration m = migrations.get(key(body.getLong(0), body.getLong(8)));
		Lpar mine = blade.lpars.get(side == 1 ? m.srcLpar : m.dstLpar);
		for (int i = 0; i < STAGES.length; i++) {
			synchronized (m) {
				while (STAGES[i][0] != side && m.step <= i && !m.aborted) {
					m.wait();
				}
				if (m.aborted) {
					break;
				}
			}
			if (STAGES[i][0] == side) {
				Thread.sleep(stageMillis);
				mine.stage = STAGES[i][1];
				replyLong(io, 11, CODE_OK, STAGES[i][1]);
				if (STAGES[i][1] == 0x30 && !mine.vnics.isEmpty()) {
					macs(io, mine);
				}
				synchronized (m) {
					m.step = i + 1;
					m.notifyAll();
				}
			}
		}
		ByteBuffer done = buffer(24);
		synchronized (LparMover.class) {
			if (m.aborted) {
				done.putLong(1).put(new CErrorCode((byte) (side == 1 ? 4 : 5), (short) mine.stage, 32).getByteBuffer().array());
			} else {
				complete(m);
				done.putLong(0).put(new CErrorCode().getByteBuffer().array());
			}
		}
		reply(io, 10, m.aborted ? CODE_FAIL : CODE_OK, 3, done);
	}

	/** Request 12: the MAC of each of the LPAR's vNICs; the MMS acknowledges with a header. */
	static void macs(CByteStreamWrapper io, Lpar l) {
		ByteBuffer b = buffer(16 * l.vnics.size());
		for (int id : l.vnics) {
			b.putShort((short) 2).putShort((short) id).putShort((short) l.number).putShort((short) 0);
			b.putLong(mac(l, id));
		}
		reply(io, 12, CODE_OK, b.position(), b);
		io.recvForce(CMMSHeader.MMSHEADER_SIZE);
	}

	/** The LPAR leaves the source; the destination's definition takes its identity and resources. */
	static void complete(Migration m) {
		if (migrations.remove(key(CConvertName.IPtoLong(m.src.address), m.srcLpar), m)) {
			Lpar from = m.src.lpars.remove(m.srcLpar);
			Lpar to = m.dst.lpars.get(m.dstLpar);
			to.uuidUpper = from.uuidUpper;
			to.uuidLower = from.uuidLower;
			to.sharedCpus = from.sharedCpus;
			to.dedicatedCpus = from.dedicatedCpus;
			to.memory = from.memory;
			to.inhibited = false;
			m.dst.userInhibited = false;
		}
	}

	/** Request 13: ends a running migration; the source LPAR is left failed, the definition goes. */
	static void abort(CByteStreamWrapper io, Blade blade, ByteBuffer body) {
		Migration m = migrations.get(key(body.getLong(0), body.getLong(8)));
		if (m == null) {
			replyLong(io, 13, CODE_FAIL, 1);
			return;
		}
		synchronized (m) {
			m.aborted = true;
			m.notifyAll();
		}
		if (blade == m.src) {
			Lpar l = m.src.lpars.get(m.srcLpar);
			l.failed = true;
			l.inhibited = false;
			migrations.remove(key(body.getLong(0), body.getLong(8)), m);
		} else if (blade == m.dst) {
			m.dst.lpars.remove(m.dstLpar);
			m.dst.userInhibited = false;
		}
		replyLong(io, 13, CODE_OK, 0);
	}

	/** Request 14: a failed LPAR becomes healthy; any other gets detail 2, "was not failed". */
	static void recover(CByteStreamWrapper io, Blade blade, ByteBuffer body) {
		Lpar l = blade.lpars.get((int) body.getLong());
		if (l != null && l.failed) {
			l.failed = false;
			l.stage = 0;
			reply(io, 14, CODE_OK, 0, null);
		} else {
			reply(io, 14, CODE_FAIL, 4, buffer(32).putLong(0).putLong(0).putInt(0).putInt(0).putLong(2));
		}
	}

	/** A 32-byte zero-padded name. */
	static byte[] name32(String s) {
		byte[] out = new byte[32];
		byte[] in = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(in, 0, out, 0, Math.min(32, in.length));
		return out;
	}

	static long mac(Lpar l, int vnic) {
		return 0x00005E000000L | l.number << 8 | vnic;
	}
}
