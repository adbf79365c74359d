// Stand-in for the POS backend server, used for development and tests only (not the real server).
// REST under /api (what data/ApiClient.java calls) and socket.io v4 on the same port (what
// data/SocketManager.java listens for). All state is in memory, loaded from seed.json at start.
// Start: node stubs/server/server.js [port]   (or PORT=3001). Binds 127.0.0.1 (HOST to override).
// Optional server-side kitchen printing: KITCHEN_PRINTER=host:port (or "kitchen_printer" in seed).
// Test hooks (no auth, not under /api): POST /__test/expire-tokens, GET /__test/state, POST /__test/reset,
// POST /__test/app-version (fields of the offered app version)
'use strict';
const http = require('http');
const net = require('net');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const PORT = Number(process.argv[2] || process.env.PORT || 3001);
const HOST = process.env.HOST || '127.0.0.1';
const SEED_FILE = process.env.SEED || path.join(__dirname, 'seed.json');
const ALL_ROOMS = ['admin', 'staff', 'kitchen'];
const FLOOR_ROOMS = ['admin', 'staff'];

// ---------------------------------------------------------------- state
let S;
function reset() {
  const seed = JSON.parse(fs.readFileSync(SEED_FILE, 'utf8'));
  const tables = [];
  for (const a of seed.areas) for (const n of a.tables) {
    tables.push({ number: n, label: String(n), area_id: a.id, area_name: a.name, floor_name: a.floor_name || a.name, is_locked: false, group: null });
  }
  const menu = seed.menu.map((m) => ({
    id: m.id, category_id: m.category_id, name: m.name, description: m.description || '', price: m.price,
    image: m.image || null, is_available: m.is_available === 0 ? 0 : 1, is_popular: m.is_popular ? 1 : 0,
    sort_order: m.sort_order || m.id, station: m.station || null, variants: m.variants || [],
    options: (m.options || []).map((o, i) => ({ id: o.id, menu_item_id: m.id, name: o.name, price: o.price, is_available: o.is_available === 0 ? 0 : 1, sort_order: i + 1 })),
  }));
  let kp = seed.kitchen_printer || null;
  if (process.env.KITCHEN_PRINTER) { const [h, p] = process.env.KITCHEN_PRINTER.split(':'); kp = { host: h, port: Number(p) }; }
  S = {
    config: { branches: seed.branches, passwords: seed.passwords, shifts: seed.shifts, app_version: seed.app_version, kitchen_printer: kp },
    tables, categories: seed.categories, menu, employees: seed.employees,
    tokens: {}, sessions: [], orders: [], print_jobs: [], openings: [], closings: [], attendance: [], crash_logs: [], events: [],
    seq: { order: 0, item: 0, session: 0, opening: 0, closing: 0, attendance: 0, menu: Math.max(0, ...menu.map((m) => m.id)), takeaway: { date: '', n: 0 } },
  };
}

// ---------------------------------------------------------------- helpers
class HttpError extends Error { constructor(status, msg) { super(msg); this.status = status; } }
const fail = (status, msg) => { throw new HttpError(status, msg); };
const now = () => new Date().toISOString();
const VN_MS = 7 * 3600e3; // Asia/Ho_Chi_Minh, no DST
const vnIso = (d = new Date()) => new Date(new Date(d).getTime() + VN_MS).toISOString();
const vnDate = (d) => vnIso(d).slice(0, 10);
const vnHm = (d) => vnIso(d).slice(11, 16);
const vnDateTime = (d) => vnIso(d).slice(0, 19).replace('T', ' ');
const vnDayStart = (d = new Date()) => new Date(Date.parse(vnDate(d) + 'T00:00:00Z') - VN_MS);
const minutesSince = (iso, to = Date.now()) => Math.max(0, Math.floor((to - Date.parse(iso)) / 60000));
const int = (v) => (v === null || v === undefined || v === '' || !Number.isFinite(Number(v)) ? NaN : Math.round(Number(v)));
const uniq = (a) => [...new Set(a)];
const sum = (a, f) => a.reduce((t, x) => t + f(x), 0);
const bool = (v) => v === true || v === 1 || v === '1' || String(v).toLowerCase() === 'true';

function emit(event, payload, rooms = ALL_ROOMS) {
  S.events.push({ event, rooms, at: now(), payload });
  if (S.events.length > 200) S.events.shift();
  if (io) io.to(rooms).emit(event, payload);
}

// ---------------------------------------------------------------- tables, sessions, orders
const table = (n) => S.tables.find((t) => t.number === n);
function needTable(n) { const t = table(n); if (!t) fail(404, `Không tìm thấy bàn ${n}`); return t; }
function groupOf(n) { // primary first
  const t = table(n);
  if (!t || t.group == null) return [n];
  return [t.group, ...S.tables.filter((x) => x.group === t.group && x.number !== t.group).map((x) => x.number)];
}
const labelOf = (nums, s) => (s && s.is_takeaway ? `Mang về #${s.order_index}` : nums.map((n) => (n === 0 ? 'Mang về' : table(n)?.label ?? String(n))).join(' + '));
const openSession = (n) => S.sessions.find((s) => s.status === 'open' && !s.is_takeaway && s.table_numbers.includes(n));
const findSession = (id) => S.sessions.find((s) => s.id === String(id));
const billedOrders = (s) => S.orders.filter((o) => o.session_id === s.id && !['pending', 'rejected'].includes(o.status));
const liveOrders = (s) => billedOrders(s).filter((o) => o.status !== 'cancelled');
const liveItems = (o) => o.items.filter((i) => i.status !== 'cancelled' && i.quantity > 0);
const findOrder = (id) => { const o = S.orders.find((x) => x.id === int(id)); if (!o) fail(404, `Không tìm thấy đơn #${id}`); return o; };
const isDrink = (station, cat) => ['bar', 'counter'].includes(String(station || '').toLowerCase()) || /nước|uống/i.test(cat || '');

function newSession(n, isTakeaway) {
  let orderIndex = null;
  if (isTakeaway) {
    const d = vnDate();
    if (S.seq.takeaway.date !== d) S.seq.takeaway = { date: d, n: 0 };
    orderIndex = ++S.seq.takeaway.n;
  }
  const nums = isTakeaway ? [0] : groupOf(n);
  const s = {
    id: 's' + ++S.seq.session, table_number: nums[0], table_numbers: nums, is_takeaway: !!isTakeaway, order_index: orderIndex,
    status: 'open', created_at: now(), paid_at: null, bill_version: 1, discount: { type: 'none', value: 0, reason: '' },
    payments: [], payment_method: null, note: '', customer_count: 0, adjustments: [],
  };
  S.sessions.push(s);
  return s;
}

function discountAmount(d, gross) {
  if (!d || d.type === 'none') return 0;
  if (d.type === 'percent') return Math.min(gross, Math.round((gross * d.value) / 100));
  return Math.min(gross, Math.max(0, Math.round(d.value)));
}
function totals(s) {
  const orders = s ? liveOrders(s) : [];
  const gross = sum(orders, (o) => sum(liveItems(o), (i) => i.price * i.quantity));
  const discount = s ? discountAmount(s.discount, gross) : 0;
  return { gross, discount, total: gross - discount, orderCount: orders.length };
}

function buildItems(raw) {
  if (!Array.isArray(raw) || raw.length === 0) fail(400, 'Đơn hàng không có món');
  return raw.map((r) => {
    const m = S.menu.find((x) => x.id === int(r.menu_item_id ?? r.id));
    if (!m) fail(400, `Món #${r.menu_item_id ?? r.id} không tồn tại`);
    if (!m.is_available) fail(400, `Món "${m.name}" đã hết`);
    const qty = int(r.quantity);
    if (!(qty >= 1 && qty <= 99)) fail(400, `Số lượng món "${m.name}" không hợp lệ`);
    let opt = null;
    if (r.option_id != null && int(r.option_id) > 0) {
      opt = m.options.find((o) => o.id === int(r.option_id));
      if (!opt) fail(400, `Tùy chọn #${r.option_id} không thuộc món "${m.name}"`);
      if (!opt.is_available) fail(400, `Tùy chọn "${opt.name}" đã hết`);
    }
    const cat = S.categories.find((c) => c.id === m.category_id) || {};
    const station = m.station || cat.station || 'kitchen';
    const variant = r.variant ? String(r.variant).trim() : '';
    let combo = null;
    if (m.description.includes('\n')) {
      let used = false;
      combo = m.description.split(/\r?\n/).map((l) => l.trim()).filter(Boolean).map((l) => {
        if (variant && !used && /tùy chọn|tuy chon|chọn vị|chon vi/i.test(l)) { used = true; return variant; }
        return l;
      });
    }
    return {
      id: ++S.seq.item, order_id: 0, menu_item_id: m.id, name: m.name, category_name: cat.name || '', station,
      is_drink: isDrink(station, cat.name), variant, option_id: opt ? opt.id : null, option_name: opt ? opt.name : null,
      description: m.description, original_quantity: qty, quantity: qty, cancelled_quantity: 0, price: opt ? opt.price : m.price,
      note: r.note ? String(r.note).trim() : '', status: 'pending', combo_lines: combo,
    };
  });
}

function createOrder({ tableNumber, sessionId, items, note, takeaway, source }) {
  const n = takeaway ? 0 : int(tableNumber);
  if (!(n >= 0)) fail(400, 'Số bàn không hợp lệ');
  if (n > 0) needTable(n);
  const o = {
    id: ++S.seq.order, session_id: null, requested_session_id: sessionId ? String(sessionId) : null, table_number: n,
    is_takeaway: n === 0, status: 'pending', note: note ? String(note) : '', source, customer_count: 0,
    created_at: now(), updated_at: now(), confirmed_at: null, items: buildItems(items),
  };
  o.items.forEach((i) => { i.order_id = o.id; });
  S.orders.push(o);
  return o;
}

function confirmOrder(o, by) {
  let s;
  if (o.is_takeaway) {
    const req = o.requested_session_id && findSession(o.requested_session_id);
    s = req && req.is_takeaway && req.status === 'open' ? req : newSession(0, true);
  } else {
    s = openSession(o.table_number) || newSession(o.table_number, false);
    for (const n of s.table_numbers) table(n).is_locked = false; // ordering opens the table
  }
  Object.assign(o, { session_id: s.id, status: 'confirmed', confirmed_at: now(), updated_at: now(), confirmed_by: by });
  s.bill_version++;
  startPrintJob(o);
  emit('order-confirmed', orderJson(o));
  emit('table-update', { table_number: s.table_number, session_id: s.id });
  return o;
}

function orderJson(o, filter) {
  const s = o.session_id && findSession(o.session_id);
  const nums = o.is_takeaway ? [0] : s ? s.table_numbers : groupOf(o.table_number);
  const t = table(o.table_number);
  const job = S.print_jobs.find((j) => j.id === o.id);
  const items = o.items.filter(filter || (() => true)).map((i) => ({ ...i }));
  return {
    id: o.id, session_id: o.session_id || o.requested_session_id, table_number: o.table_number, tableNumber: o.table_number,
    status: o.status, note: o.note, customer_count: o.customer_count, created_at: o.created_at, updated_at: o.updated_at,
    confirmed_at: o.confirmed_at, is_takeaway: o.is_takeaway, order_index: s ? s.order_index : null,
    table_numbers: nums, tableNumbers: nums, table_label: labelOf(nums, s), tableLabel: labelOf(nums, s),
    area_name: t ? t.area_name : null, floor_name: t ? t.floor_name : null, items,
    total: sum(items.filter((i) => i.status !== 'cancelled'), (i) => i.price * i.quantity),
    kitchen_print_status: job ? job.status : null, kitchen_printed_at: job ? job.printed_at : null,
    kitchen_print_attempts: job ? job.attempts : 0, kitchen_print_error: job ? job.error : null,
  };
}

function sessionInfo(s) {
  const t = totals(s);
  return {
    id: s.id, status: s.status, payment_method: s.payment_method, gross_total: t.gross, discount_amount: t.discount,
    discount_type: s.discount.type, discount_value: s.discount.value, discount_reason: s.discount.reason,
    created_at: s.created_at, paid_at: s.paid_at, order_index: s.order_index, bill_version: s.bill_version,
  };
}

// Body of GET /api/tables/:n, GET /api/bills/:id and of the print-* socket events (TableDetailResponse).
function detail(s, n) {
  const nums = s ? s.table_numbers : groupOf(n);
  const first = table(nums[0]);
  const orders = s ? billedOrders(s).map((o) => orderJson(o)) : [];
  const t = totals(s);
  const label = labelOf(nums, s);
  const takeaway = s ? s.is_takeaway : n === 0;
  const locked = !takeaway && nums.some((x) => table(x)?.is_locked);
  return {
    table: { number: takeaway ? 0 : nums[0], label: takeaway ? 'Mang về' : first?.label, area_name: first?.area_name ?? null, area: first?.area_name ?? null, floor_name: first?.floor_name ?? null, is_locked: locked },
    session: s ? sessionInfo(s) : null, orders, items: orders.flatMap((o) => o.items),
    gross_total: t.gross, grossTotal: t.gross, total: t.total, discount: t.discount, discount_amount: t.discount,
    discount_type: s ? s.discount.type : 'none', discount_value: s ? s.discount.value : 0, discount_reason: s ? s.discount.reason : '',
    table_label: label, area_name: takeaway ? null : first?.area_name ?? null, floor_name: takeaway ? null : first?.floor_name ?? null,
    table_numbers: nums, tables: nums, payment_method: s ? s.payment_method : null, payments: s ? s.payments : [],
    is_takeaway: takeaway, is_locked: locked, merged_with_labels: nums.length > 1 ? nums.map((x) => table(x)?.label ?? String(x)) : [],
    bill_version: s ? s.bill_version : 0, billVersion: s ? s.bill_version : 0, order_index: s ? s.order_index : null, is_reprint: false,
  };
}

function takeawayDetail() {
  const sessions = S.sessions.filter((s) => s.is_takeaway && s.status === 'open');
  const tickets = sessions.map((s) => {
    const orders = billedOrders(s).map((o) => orderJson(o));
    return {
      session_id: s.id, order_index: s.order_index, bill_version: s.bill_version, note: s.note || orders.map((o) => o.note).filter(Boolean).join('; '),
      status: s.status, total: totals(s).total, created_at: s.created_at, order_time: vnHm(s.created_at), items: orders.flatMap((o) => o.items), orders,
    };
  });
  const d = detail(null, 0);
  const total = sum(tickets, (t) => t.total);
  return { ...d, orders: tickets.flatMap((t) => t.orders), items: tickets.flatMap((t) => t.items), takeaway_orders: tickets, total, gross_total: total, grossTotal: total };
}

function tableJson(t) {
  const s = openSession(t.number);
  const nums = s ? s.table_numbers : groupOf(t.number);
  const tt = totals(s);
  const pending = S.orders.filter((o) => o.status === 'pending' && !o.is_takeaway && nums.includes(o.table_number)).length;
  return {
    number: t.number, label: t.label, area: t.area_name, area_name: t.area_name, floor: t.floor_name, floor_name: t.floor_name,
    active: tt.orderCount > 0, orderCount: tt.orderCount, orders_count: tt.orderCount, total: tt.total, total_amount: tt.total,
    gross_total: tt.gross, discount_amount: tt.discount, status: t.is_locked ? 'locked' : tt.orderCount > 0 ? 'occupied' : 'empty',
    session_id: s ? s.id : null, table_numbers: nums, table_label: labelOf(nums), mergedWith: nums.filter((x) => x !== t.number),
    mergedWithLabels: nums.filter((x) => x !== t.number).map((x) => table(x).label), customer_count: s ? s.customer_count : 0,
    created_at: s ? s.created_at : null, elapsed_minutes: s ? minutesSince(s.created_at) : 0, is_locked: t.is_locked, pending_orders: pending,
  };
}

// Cancels quantity of one item (qty = new quantity). Returns an adjustment-ticket line, or null if unchanged.
function setItemQty(o, it, qty) {
  const prev = it.status === 'cancelled' ? 0 : it.quantity;
  if (qty === prev) return null;
  it.original_quantity = Math.max(it.original_quantity, qty);
  it.quantity = qty;
  it.cancelled_quantity = Math.max(0, it.original_quantity - qty);
  if (qty === 0) it.status = 'cancelled';
  else if (it.status === 'cancelled') it.status = 'pending';
  if (o.items.every((i) => i.status === 'cancelled')) o.status = 'cancelled';
  else if (o.status === 'cancelled') o.status = 'confirmed';
  o.updated_at = now();
  return {
    id: it.id, name: it.name, variant: it.variant, option_name: it.option_name, quantity: qty, note: it.note, combo_lines: it.combo_lines,
    status: it.status, is_adjusted: true, cancelled_quantity: Math.max(0, prev - qty), original_quantity: prev, is_cancelled: qty === 0, is_drink: it.is_drink,
  };
}

// Kitchen adjustment ticket (KitchenAdjustmentTicket); only food lines go to the kitchen.
function kitchenTicket(o, action, reason, lines, by) {
  if (!o.confirmed_at) return;
  const food = lines.filter((l) => l && !l.is_drink);
  if (!food.length) return;
  const nums = o.is_takeaway ? [0] : groupOf(o.table_number);
  const s = o.session_id && findSession(o.session_id);
  emit('print-kitchen-adjustment', {
    order_id: o.id, table_number: o.table_number, table_label: labelOf(nums, s), area_name: table(o.table_number)?.area_name ?? null,
    order_time: o.created_at, adjusted_by: by, adjust_time: now(), action, reason: reason || '', items: food,
  });
}

function cancelOrder(o, reason, by) {
  if (['cancelled', 'rejected'].includes(o.status)) fail(409, `Đơn #${o.id} đã bị hủy`);
  const s = o.session_id && findSession(o.session_id);
  if (s && s.status !== 'open') fail(409, 'Hóa đơn đã thanh toán, không thể hủy đơn');
  const lines = o.items.map((i) => setItemQty(o, i, 0));
  Object.assign(o, { status: 'cancelled', cancel_reason: reason || '', cancelled_by: by, updated_at: now() });
  kitchenTicket(o, 'cancel_order', reason, lines, by);
  if (s) closeIfEmpty(s);
}
function closeIfEmpty(s) {
  s.bill_version++;
  if (s.status === 'open' && liveOrders(s).length === 0) { s.status = 'cancelled'; s.closed_at = now(); }
}

// ---------------------------------------------------------------- kitchen print jobs (server -> TCP printer)
function printerTarget() { const k = S.config.kitchen_printer; return k && k.host && k.port ? k : null; }
function startPrintJob(o) {
  if (!printerTarget() || !o.items.some((i) => !i.is_drink && i.status !== 'cancelled')) return;
  let j = S.print_jobs.find((x) => x.id === o.id); // one job per order: job id == order id
  if (!j) { j = { id: o.id, order_id: o.id, status: 'pending', attempts: 0, error: null, printed_at: null, created_at: now() }; S.print_jobs.push(j); }
  runPrintJob(j);
}
function runPrintJob(j) {
  const o = S.orders.find((x) => x.id === j.order_id);
  const { host, port } = printerTarget();
  Object.assign(j, { status: 'pending', error: null, printed_at: null, attempts: j.attempts + 1 });
  const s = o.session_id && findSession(o.session_id);
  const lines = ['PHIẾU BẾP', `Bàn: ${labelOf(o.is_takeaway ? [0] : groupOf(o.table_number), s)}`, `Đơn #${o.id}  ${vnDateTime(o.created_at)}`, '-'.repeat(32)];
  for (const i of o.items.filter((x) => !x.is_drink && x.status !== 'cancelled')) {
    lines.push(`${i.quantity} x ${i.name}${i.variant ? ` (Vị ${i.variant})` : ''}${i.option_name ? ` [${i.option_name}]` : ''}`);
    for (const c of i.combo_lines || []) lines.push(`   - ${c}`);
    if (i.note) lines.push(`   * ${i.note}`);
  }
  if (o.note) lines.push('-'.repeat(32), `Ghi chú: ${o.note}`);
  const data = Buffer.concat([Buffer.from([0x1b, 0x40]), Buffer.from(lines.join('\n') + '\n\n\n\n', 'utf8'), Buffer.from([0x1d, 0x56, 0x42, 0x00])]);
  let failed = false;
  const sock = net.createConnection({ host, port });
  sock.setTimeout(5000, () => sock.destroy(new Error('Hết thời gian chờ máy in')));
  sock.on('connect', () => sock.end(data));
  sock.on('error', (e) => { failed = true; Object.assign(j, { status: 'failed', error: e.message }); });
  sock.on('close', () => { if (!failed) Object.assign(j, { status: 'printed', printed_at: now() }); });
}

// ---------------------------------------------------------------- payments, discounts, shifts
function parseDiscount(b, gross) {
  const d = b.discount && typeof b.discount === 'object' ? b.discount : {};
  let type = String(b.discount_type ?? d.type ?? (int(b.discount_amount) > 0 ? 'fixed' : 'none')).toLowerCase();
  let value = Number(b.discount_value ?? d.value ?? b.discount_amount ?? 0) || 0;
  if (!['none', 'fixed', 'percent'].includes(type)) fail(400, `Loại giảm giá không hợp lệ: ${type}`);
  if (value < 0 || (type === 'percent' && value > 100)) fail(400, 'Giá trị giảm giá không hợp lệ');
  if (value === 0) type = 'none';
  const out = { type, value: type === 'none' ? 0 : value, reason: String(b.discount_reason ?? d.reason ?? '') };
  return { discount: out, amount: discountAmount(out, gross) };
}
const methodKind = (m) => { const x = String(m || 'cash').toLowerCase(); return /transfer|bank|chuyển|qr/.test(x) ? 'transfer' : /cash|tiền/.test(x) ? 'cash' : 'other'; };
function parsePayments(b, total, fallback) {
  let list;
  if (Array.isArray(b.payments) && b.payments.length) {
    list = b.payments.map((p) => ({ method: String(p.method || 'cash'), amount: int(p.amount), reference: String(p.reference || '') }));
    if (list.some((p) => !(p.amount >= 0))) fail(400, 'Số tiền thanh toán không hợp lệ');
    list = list.filter((p) => p.amount > 0);
    const paid = sum(list, (p) => p.amount);
    if (paid !== total) fail(400, `Tổng thanh toán (${paid}) không khớp tổng hóa đơn (${total})`);
  } else if (fallback && fallback.length === 1) {
    list = [{ ...fallback[0], amount: total }];
  } else if (fallback && fallback.length > 1 && sum(fallback, (p) => p.amount) !== total) {
    fail(400, `Cần nhập lại các khoản thanh toán cho tổng mới (${total})`);
  } else {
    list = fallback && fallback.length ? fallback : total > 0 ? [{ method: String(b.payment_method || b.method || 'cash'), amount: total, reference: '' }] : [];
  }
  const kinds = uniq(list.map((p) => methodKind(p.method)));
  return { payments: list, method: kinds.length > 1 ? 'mixed' : list.length ? list[0].method : String(b.payment_method || 'cash') };
}

const currentOpening = () => S.openings.find((o) => o.status === 'open') || null;
const lastClosing = () => S.closings[S.closings.length - 1] || null;
function shiftConfig(id, name) {
  const byId = id != null && S.config.shifts.find((s) => s.id === int(id));
  const byName = name && S.config.shifts.find((s) => s.name.toLowerCase() === String(name).toLowerCase());
  const hm = vnHm();
  return byId || byName || S.config.shifts.find((s) => s.start_time <= hm && hm < s.end_time) || S.config.shifts[S.config.shifts.length - 1];
}
function branchOf(auth) { return S.config.branches.find((b) => b.slug === auth?.branch) || S.config.branches[0]; }
function unpaidTables() {
  return S.sessions.filter((s) => s.status === 'open' && totals(s).gross > 0).map((s) => ({
    table_number: s.table_number, table_label: s.is_takeaway ? labelOf([0], s) : labelOf(s.table_numbers),
    area_name: s.is_takeaway ? '' : table(s.table_number)?.area_name ?? '', order_count: liveOrders(s).length, current_total: totals(s).total,
  }));
}
// Money of the current shift: bills paid since the last closing (or since the opening / start of day).
function shiftFigures(auth) {
  const opening = currentOpening();
  const last = lastClosing();
  const dayStart = vnDayStart().toISOString();
  const start = last ? last.end_time : opening && opening.opened_at < dayStart ? opening.opened_at : dayStart;
  const end = now();
  const paid = S.sessions.filter((s) => s.status === 'paid' && s.paid_at > start && s.paid_at <= end);
  const f = { work_date: vnDate(), start_time: start, end_time: end, total_orders: paid.length, total_revenue: 0, dine_in_orders: 0, dine_in_revenue: 0, takeaway_orders: 0, takeaway_revenue: 0, cash_amount: 0, transfer_amount: 0, other_amount: 0 };
  for (const s of paid) {
    const t = totals(s).total;
    f.total_revenue += t;
    if (s.is_takeaway) { f.takeaway_orders++; f.takeaway_revenue += t; } else { f.dine_in_orders++; f.dine_in_revenue += t; }
    for (const p of s.payments) f[methodKind(p.method) + '_amount'] += p.amount;
  }
  f.initial_cash = opening ? opening.initial_cash : 0;
  f.expected_cash = f.initial_cash + f.cash_amount;
  f.unpaid_tables = unpaidTables();
  f.branch_name = branchOf(auth).name;
  return { f, opening, last };
}

// ---------------------------------------------------------------- menu, attendance views
function menuJson(m) {
  const c = S.categories.find((x) => x.id === m.category_id) || {};
  return { ...m, category_name: c.name || '', station: m.station || c.station || 'kitchen', options: m.options.map((o) => ({ ...o })), variants: [...m.variants] };
}
const menuBody = () => ({ categories: S.categories, items: S.menu.map(menuJson) });
function parseVariants(v) { return Array.isArray(v) ? v.map(String).map((x) => x.trim()).filter(Boolean) : String(v || '').split(/[,\n]/).map((x) => x.trim()).filter(Boolean); }
function employeeJson(e) {
  const dayStart = vnDayStart().toISOString();
  const recs = S.attendance.filter((r) => r.userId === e.userId && (r.check_in_at >= dayStart || !r.check_out_at));
  const active = recs.find((r) => !r.check_out_at);
  const lastOut = S.attendance.filter((r) => r.userId === e.userId && r.check_out_at).map((r) => r.check_out_at).sort().pop() || null;
  return {
    userId: e.userId, displayName: e.displayName, position: e.position, role: e.role, hasPin: !!e.pin, isWorking: !!active,
    todayWorkedMinutes: sum(recs, (r) => (r.check_out_at ? r.worked_minutes : minutesSince(r.check_in_at))), todaySessionCount: recs.length,
    activeCheckInAt: active ? active.check_in_at : null, activeShiftName: active ? active.shift_name : null, lastCheckOutAt: lastOut,
  };
}

// ---------------------------------------------------------------- routes
const routes = [];
// ":x" matches one path segment, "#x" digits only.
const route = (method, pattern, handler, isPublic = false) => routes.push({
  method, handler, isPublic, re: new RegExp('^' + pattern.replace(/:(\w+)/g, '(?<$1>[^/]+)').replace(/#(\w+)/g, '(?<$1>\\d+)') + '$'),
});

// -- auth
const COOKIES = ['sytarex_token', 'sytarex_admin_token', 'sytarex_staff_token', 'sytarex_kitchen_token'];
function authOf(headers) {
  const cands = [];
  const h = headers.authorization || '';
  if (/^Bearer\s+\S/i.test(h)) cands.push(h.replace(/^Bearer\s+/i, '').trim());
  for (const part of String(headers.cookie || '').split(';')) {
    const i = part.indexOf('=');
    if (i > 0 && COOKIES.includes(part.slice(0, i).trim())) cands.push(decodeURIComponent(part.slice(i + 1).trim()));
  }
  for (const t of cands) if (S.tokens[t]) return { token: t, ...S.tokens[t] };
  return null;
}
for (const role of ['staff', 'admin', 'kitchen']) {
  route('POST', `/api/auth/${role}`, (c) => {
    const slug = String(c.body.branch || c.req.headers['x-sytarex-branch'] || S.config.branches[0].slug).trim();
    const branch = S.config.branches.find((b) => b.slug === slug);
    if (!branch) fail(401, `Chi nhánh không hợp lệ: ${slug}`);
    if (!c.body.password || String(c.body.password) !== S.config.passwords[role]) fail(401, 'Mật khẩu không đúng');
    const token = crypto.randomBytes(24).toString('hex');
    S.tokens[token] = { role, branch: slug, created_at: now() };
    c.headers['Set-Cookie'] = [`sytarex_token=${token}; Path=/; HttpOnly; SameSite=Lax`, `sytarex_${role}_token=${token}; Path=/; HttpOnly; SameSite=Lax`];
    return { success: true, token, role, branch: slug, branch_name: branch.name };
  }, true);
}
route('GET', '/api/auth/check', ({ auth }) => ({
  authenticated: true, role: auth.role, branch: auth.branch,
  admin: auth.role === 'admin', staff: auth.role === 'staff' || auth.role === 'admin', kitchen: auth.role === 'kitchen' || auth.role === 'admin',
}));

// -- tables
route('GET', '/api/tables/status', ({ query }) => {
  const list = S.tables.slice().sort((a, b) => a.number - b.number).map(tableJson);
  if (query.get('include_takeaway') && !['0', 'false'].includes(query.get('include_takeaway'))) {
    const open = S.sessions.filter((s) => s.is_takeaway && s.status === 'open' && liveOrders(s).length);
    const total = sum(open, (s) => totals(s).total);
    list.unshift({ number: 0, label: 'Mang về', table_label: 'Mang về', active: open.length > 0, orderCount: open.length, orders_count: open.length, total, total_amount: total, gross_total: total, status: open.length ? 'occupied' : 'empty', table_numbers: [0], mergedWith: [], is_locked: false, is_takeaway: true });
  }
  return list;
});
route('GET', '/api/tables/#n', ({ params }) => {
  const n = int(params.n);
  if (n === 0) return takeawayDetail();
  needTable(n);
  return detail(openSession(n) || null, n);
});
route('POST', '/api/tables/#n/pay', ({ params, body, auth, req }) => {
  const n = int(params.n);
  let s;
  if (n === 0) {
    s = body.session_id && findSession(body.session_id);
    if (!s || !s.is_takeaway) fail(404, 'Không tìm thấy đơn mang về');
  } else {
    needTable(n);
    s = openSession(n);
    if (!s) fail(409, 'Bàn không có hóa đơn đang mở');
    if (body.session_id && String(body.session_id) !== s.id) fail(409, 'Phiên của bàn đã thay đổi, vui lòng tải lại');
  }
  if (s.status !== 'open') fail(409, 'Hóa đơn đã được thanh toán hoặc đã đóng');
  if (body.bill_version != null && int(body.bill_version) > 0 && int(body.bill_version) !== s.bill_version) fail(409, 'Hóa đơn đã thay đổi, vui lòng tải lại trước khi thanh toán');
  const { gross } = totals(s);
  if (!liveOrders(s).length) fail(400, 'Hóa đơn không có món');
  const { discount, amount } = parseDiscount(body, gross);
  const { payments, method } = parsePayments(body, gross - amount);
  Object.assign(s, { discount, payments, payment_method: method, status: 'paid', paid_at: now(), paid_by: auth.role, note: String(body.note || '') });
  if (!s.is_takeaway) for (const x of s.table_numbers) table(x).group = null; // a paid merged bill frees its tables
  const d = detail(s);
  emit('table-paid', { table_number: s.table_number, table_numbers: s.table_numbers, session_id: s.id, total: d.total });
  emit('table-update', { table_number: s.table_number, session_id: s.id });
  // A POS prints its own receipt; the floor devices print one for a payment made elsewhere.
  if (!/SytaRex-POS/.test(req.headers['user-agent'] || '')) emit('print-receipt', d, FLOOR_ROOMS);
  return { success: true, session_id: s.id, bill_id: s.id, total: d.total, payment_method: method };
});
route('POST', '/api/tables/#n/transfer', ({ params, body }) => {
  const from = int(params.n), to = int(body.to_table ?? body.target_table ?? body.targetTable);
  if (!(from > 0) || !(to > 0) || from === to) fail(400, 'Bàn chuyển không hợp lệ');
  const ft = needTable(from), tt = needTable(to);
  const s = openSession(from);
  if (!s) fail(409, `Bàn ${ft.label} không có khách để chuyển`);
  if (tt.is_locked) fail(409, `Bàn ${tt.label} đang khóa`);
  if (openSession(to) || tt.group != null) fail(409, `Bàn ${tt.label} đang có khách hoặc đang ghép`);
  if (ft.group != null) {
    const g = ft.group, ng = g === from ? to : g;
    S.tables.filter((x) => x.group === g).forEach((x) => { x.group = ng; });
    tt.group = ng; ft.group = null;
  }
  s.table_numbers = s.table_numbers.map((x) => (x === from ? to : x));
  if (s.table_number === from) s.table_number = to;
  S.orders.filter((o) => o.table_number === from && (o.session_id === s.id || o.status === 'pending')).forEach((o) => { o.table_number = to; });
  s.bill_version++;
  emit('table-update', { table_number: to, from_table: from, session_id: s.id });
  return { success: true, session_id: s.id, table_number: to };
});
function mergeTables(primary, list) {
  const nums = uniq([primary, ...list].map(int)).filter((x) => x > 0);
  if (!(primary > 0) || nums.length < 2) fail(400, 'Cần chọn ít nhất 2 bàn để ghép');
  for (const x of nums) { const t = needTable(x); if (t.is_locked) fail(409, `Bàn ${t.label} đang khóa`); }
  const all = uniq(nums.flatMap(groupOf));
  const sessions = uniq(all.map(openSession).filter(Boolean));
  const target = openSession(primary) || sessions[0] || null;
  for (const s of sessions) {
    if (s === target) continue;
    S.orders.filter((o) => o.session_id === s.id).forEach((o) => { o.session_id = target.id; });
    Object.assign(s, { status: 'merged', merged_into: target.id, closed_at: now() });
    if (s.created_at < target.created_at) target.created_at = s.created_at;
  }
  all.forEach((x) => { table(x).group = primary; });
  if (target) Object.assign(target, { table_number: primary, table_numbers: groupOf(primary), bill_version: target.bill_version + 1 });
  emit('table-update', { table_number: primary, table_numbers: groupOf(primary) });
  return { success: true, primary_table: primary, table_numbers: groupOf(primary), session_id: target ? target.id : null };
}
route('POST', '/api/tables/merge-multiple', ({ body }) => mergeTables(int(body.primary_table), body.table_numbers || body.tableNumbers || []));
route('POST', '/api/tables/#n/merge', ({ params, body }) => {
  const target = int(body.target_table ?? (body.tableNumbers || [])[0]);
  return mergeTables(target, [int(params.n)]);
});
route('POST', '/api/tables/#n/unmerge', ({ params, body }) => {
  const n = int(params.n), t = needTable(n);
  if (t.group == null) fail(400, `Bàn ${t.label} không nằm trong nhóm ghép`);
  const members = groupOf(n), primary = members[0];
  const s = openSession(n);
  if (bool(body.all) || bool(body.detachAll) || members.length <= 2) {
    members.forEach((x) => { table(x).group = null; });
    if (s) Object.assign(s, { table_numbers: [primary], table_number: primary });
  } else {
    t.group = null;
    const rest = members.filter((x) => x !== n);
    rest.forEach((x) => { table(x).group = rest[0]; });
    if (s) Object.assign(s, { table_number: rest[0], table_numbers: rest });
  }
  if (s) { // orders taken at a detached table stay on the bill, under the bill's table
    S.orders.filter((o) => o.session_id === s.id && !s.table_numbers.includes(o.table_number)).forEach((o) => { o.table_number = s.table_number; });
    s.bill_version++;
  }
  emit('table-update', { table_number: n, table_numbers: members });
  return { success: true };
});
route('PUT', '/api/tables/#n/lock', ({ params, body }) => {
  const t = needTable(int(params.n));
  t.is_locked = body.is_locked == null && body.locked == null ? !t.is_locked : bool(body.is_locked ?? body.locked);
  emit('table-update', { table_number: t.number, is_locked: t.is_locked });
  return { success: true, table_number: t.number, is_locked: t.is_locked };
});
route('POST', '/api/tables/#n/provisional-print', ({ params, body }) => {
  const n = int(params.n);
  const s = n === 0 ? body.session_id && findSession(body.session_id) : (needTable(n), openSession(n));
  if (!s || s.status !== 'open' || !liveOrders(s).length) fail(400, 'Bàn chưa có món để in tạm tính');
  emit('print-provisional-bill', detail(s), FLOOR_ROOMS);
  return { success: true };
});

// -- orders
route('POST', '/api/orders', (c) => { // customer (QR) order, no staff sign-in: waits for staff confirmation
  const n = int(c.body.table_number);
  if (n > 0 && needTable(n).is_locked) fail(409, `Bàn ${n} đang tạm khóa, không nhận order`);
  const o = createOrder({ tableNumber: n, sessionId: c.body.session_id, items: c.body.items, note: c.body.note, takeaway: n === 0, source: 'customer' });
  emit('new-pending-order', orderJson(o), FLOOR_ROOMS);
  c.status = 201;
  return orderJson(o);
}, true);
route('POST', '/api/staff/orders', ({ body, auth }) => {
  const o = createOrder({ tableNumber: body.table_number, sessionId: body.session_id, items: body.items, note: body.note, takeaway: bool(body.is_takeaway) || int(body.table_number) === 0, source: auth.role });
  confirmOrder(o, auth.role);
  return { success: true, order: orderJson(o) };
});
route('GET', '/api/staff/orders', () => S.orders.filter((o) => o.status === 'pending').map((o) => orderJson(o)));
function needPending(id) { const o = findOrder(id); if (o.status !== 'pending') fail(409, `Đơn #${o.id} không còn chờ xác nhận (${o.status})`); return o; }
route('POST', '/api/staff/orders/#id/confirm', ({ params, auth }) => ({ success: true, order: orderJson(confirmOrder(needPending(params.id), auth.role)) }));
route('POST', '/api/staff/orders/#id/reject', ({ params, body, auth }) => {
  const o = needPending(params.id);
  Object.assign(o, { status: 'rejected', reject_reason: String(body.reason || ''), rejected_by: auth.role, updated_at: now() });
  emit('table-update', { table_number: o.table_number, order_id: o.id }, FLOOR_ROOMS);
  return { success: true };
});
route('PUT', '/api/staff/orders/#id/update', ({ params, body, auth }) => {
  const o = needPending(params.id);
  const items = buildItems(body.items);
  items.forEach((i) => { i.order_id = o.id; });
  Object.assign(o, { items, note: body.note != null ? String(body.note) : o.note, updated_at: now() });
  if (bool(body.confirm_now)) confirmOrder(o, auth.role);
  return orderJson(o);
});
route('GET', '/api/staff/recent-confirmed-orders', () => {
  const since = new Date(Date.now() - 60 * 60000).toISOString();
  return S.orders.filter((o) => o.confirmed_at && o.confirmed_at >= since && ['confirmed', 'preparing', 'completed'].includes(o.status))
    .map((o) => orderJson(o, (i) => i.status !== 'cancelled'));
});
const kitchenFood = (i) => !i.is_drink && i.status !== 'cancelled';
route('GET', '/api/kitchen/orders', () => S.orders.filter((o) => ['confirmed', 'preparing'].includes(o.status) && o.items.some(kitchenFood)).map((o) => orderJson(o, kitchenFood)));
route('GET', '/api/kitchen/completed', () => {
  const dayStart = vnDayStart().toISOString();
  return S.orders.filter((o) => o.status === 'completed' && o.completed_at >= dayStart && o.items.some(kitchenFood))
    .sort((a, b) => (a.completed_at < b.completed_at ? 1 : -1)).slice(0, 100).map((o) => orderJson(o, kitchenFood));
});
route('PUT', '/api/orders/#id/preparing', ({ params }) => {
  const o = findOrder(params.id);
  if (!['confirmed', 'preparing'].includes(o.status)) fail(409, `Đơn #${o.id} không thể chuyển sang đang làm (${o.status})`);
  Object.assign(o, { status: 'preparing', preparing_at: o.preparing_at || now(), updated_at: now() });
  return { success: true, order: orderJson(o) };
});
route('PUT', '/api/orders/#id/complete', ({ params }) => {
  const o = findOrder(params.id);
  if (!['confirmed', 'preparing'].includes(o.status)) fail(409, `Đơn #${o.id} không thể hoàn thành (${o.status})`);
  const ready = o.items.filter((i) => !i.is_drink && i.status === 'pending');
  ready.forEach((i) => { i.status = 'ready'; i.ready_at = now(); });
  Object.assign(o, { status: 'completed', completed_at: now(), updated_at: now() });
  emit('item-ready', { order_id: o.id, table_number: o.table_number, item_ids: ready.map((i) => i.id) }, FLOOR_ROOMS);
  return { success: true, order: orderJson(o) };
});
route('POST', '/api/orders/#id/cancel', ({ params, body, auth }) => {
  const o = findOrder(params.id);
  cancelOrder(o, body.reason, auth.role);
  emit('table-update', { table_number: o.table_number, order_id: o.id });
  return { success: true };
});
route('PUT', '/api/orders/#id/items/#itemId', ({ params, body, auth }) => {
  const o = findOrder(params.id);
  const it = o.items.find((i) => i.id === int(params.itemId));
  if (!it) fail(404, `Không tìm thấy món #${params.itemId} trong đơn #${o.id}`);
  if (['rejected'].includes(o.status)) fail(409, 'Đơn đã bị từ chối');
  const s = o.session_id && findSession(o.session_id);
  if (s && s.status !== 'open') fail(409, 'Hóa đơn đã thanh toán, hãy sửa qua lịch sử hóa đơn');
  const qty = int(body.quantity);
  if (!(qty >= 0 && qty <= 99)) fail(400, 'Số lượng phải từ 0 đến 99');
  const line = setItemQty(o, it, qty);
  if (line) {
    kitchenTicket(o, qty === 0 ? 'cancel_item' : line.original_quantity > qty ? 'decrease' : 'increase', body.reason, [line], auth.role);
    if (s) closeIfEmpty(s);
    emit('table-update', { table_number: o.table_number, order_id: o.id });
  }
  return { success: true, order: orderJson(o) };
});
route('GET', '/api/staff/ready-items', () => {
  const ready = (i) => i.status === 'ready';
  return S.orders.filter((o) => o.items.some(ready)).map((o) => orderJson(o, ready));
});
function serve(it, kinds) {
  if (!kinds.includes(it.status)) fail(409, `Món "${it.name}" không ở trạng thái chờ phục vụ (${it.status})`);
  Object.assign(it, { status: 'served', served_at: now() });
}
function findItem(id) {
  for (const o of S.orders) { const it = o.items.find((i) => i.id === int(id)); if (it) return { o, it }; }
  return fail(404, `Không tìm thấy món #${id}`);
}
route('PUT', '/api/staff/items/#id/served', ({ params }) => {
  const { o, it } = findItem(params.id);
  serve(it, it.is_drink ? ['pending', 'ready'] : ['ready']);
  emit('item-served', { order_id: o.id, item_id: it.id, table_number: o.table_number });
  return { success: true };
});
const openBar = (o) => (i) => i.is_drink && ['pending', 'ready'].includes(i.status);
route('GET', '/api/staff/bar-items', () => S.orders.filter((o) => ['confirmed', 'preparing', 'completed'].includes(o.status) && o.items.some(openBar(o))).map((o) => orderJson(o, openBar(o))));
route('PUT', '/api/staff/bar-items/#id/served', ({ params }) => {
  const { o, it } = findItem(params.id);
  if (!it.is_drink) fail(400, `Món "${it.name}" không phải đồ uống`);
  serve(it, ['pending', 'ready']);
  emit('item-served', { order_id: o.id, item_id: it.id, table_number: o.table_number });
  return { success: true };
});
route('PUT', '/api/staff/bar-items/order/#id/served', ({ params }) => {
  const o = findOrder(params.id);
  const items = o.items.filter(openBar(o));
  if (!items.length) fail(409, `Đơn #${o.id} không còn đồ uống chờ phục vụ`);
  items.forEach((it) => serve(it, ['pending', 'ready']));
  emit('item-served', { order_id: o.id, item_ids: items.map((i) => i.id), table_number: o.table_number });
  return { success: true, served: items.length };
});
route('POST', '/api/kitchen/print-jobs/#id/retry', ({ params }) => {
  if (!printerTarget()) fail(409, 'Chưa cấu hình máy in bếp trên máy chủ');
  const j = S.print_jobs.find((x) => x.id === int(params.id));
  if (!j) fail(404, `Không tìm thấy lệnh in #${params.id}`);
  runPrintJob(j);
  return { success: true, job: j };
});
route('POST', '/api/takeaway/sessions/:id/cancel', ({ params, body, auth }) => {
  const s = findSession(params.id);
  if (!s || !s.is_takeaway) fail(404, 'Không tìm thấy đơn mang về');
  if (s.status !== 'open') fail(409, 'Đơn mang về đã thanh toán hoặc đã hủy');
  for (const o of S.orders.filter((x) => x.session_id === s.id && ['confirmed', 'preparing', 'completed'].includes(x.status))) cancelOrder(o, body.reason, auth.role);
  Object.assign(s, { status: 'cancelled', cancel_reason: String(body.reason || ''), closed_at: now() });
  emit('table-update', { table_number: 0, session_id: s.id });
  return { success: true };
});

// -- bills & reports
function periodStart(p) {
  const day = vnDayStart();
  if (!p || p === 'day' || p === 'today') return day.toISOString();
  if (p === 'week') return new Date(day.getTime() - ((new Date(day.getTime() + VN_MS).getUTCDay() + 6) % 7) * 864e5).toISOString();
  if (p === 'month') return new Date(Date.parse(vnDate().slice(0, 8) + '01T00:00:00Z') - VN_MS).toISOString();
  if (p === 'all') return '';
  return fail(400, `Khoảng thời gian không hợp lệ: ${p}`);
}
function billJson(s) {
  const t = totals(s);
  const first = table(s.table_number);
  return {
    id: s.id, table_number: s.table_number, table_numbers: s.table_numbers, table_label: s.is_takeaway ? labelOf([0], s) : labelOf(s.table_numbers),
    area_name: s.is_takeaway ? null : first?.area_name ?? null, floor_name: s.is_takeaway ? null : first?.floor_name ?? null,
    payment_method: s.payment_method, total: t.total, discount_amount: t.discount, gross_total: t.gross, paid_at: s.paid_at,
    created_at: s.created_at, payments: s.payments, is_takeaway: s.is_takeaway, order_index: s.order_index,
  };
}
const needBill = (id) => findSession(id) || fail(404, `Không tìm thấy hóa đơn ${id}`);
route('GET', '/api/bills', ({ query }) => {
  const since = periodStart(query.get('period'));
  return S.sessions.filter((s) => s.status === 'paid' && s.paid_at >= since).sort((a, b) => (a.paid_at < b.paid_at ? 1 : -1)).map(billJson);
});
route('GET', '/api/bills/:id', ({ params }) => detail(needBill(params.id)));
route('POST', '/api/bills/:id/reopen', ({ params }) => {
  const s = needBill(params.id);
  if (s.status !== 'paid') fail(409, 'Chỉ mở lại được hóa đơn đã thanh toán');
  if (!s.is_takeaway) {
    for (const x of s.table_numbers) {
      if (openSession(x) || table(x).group != null) fail(409, `Bàn ${table(x).label} đang có khách hoặc đang ghép, không thể mở lại hóa đơn`);
    }
    if (s.table_numbers.length > 1) s.table_numbers.forEach((x) => { table(x).group = s.table_number; });
  }
  Object.assign(s, { status: 'open', paid_at: null, payments: [], payment_method: null, reopened_at: now(), bill_version: s.bill_version + 1 });
  emit('table-update', { table_number: s.table_number, session_id: s.id });
  return { success: true, session_id: s.id };
});
route('POST', '/api/bills/:id/adjust', ({ params, body, auth }) => {
  const s = needBill(params.id);
  if (!['paid', 'open'].includes(s.status)) fail(409, 'Hóa đơn đã đóng, không thể sửa');
  const orders = billedOrders(s);
  const before = totals(s).total;
  const changes = (Array.isArray(body.items) ? body.items : []).map((r) => {
    const id = int(r.order_item_id ?? r.id);
    const o = orders.find((x) => x.items.some((i) => i.id === id));
    if (!o) fail(400, `Món #${id} không thuộc hóa đơn này`);
    const it = o.items.find((i) => i.id === id);
    const q = int(r.quantity);
    if (!(q >= 0 && q <= Math.max(it.original_quantity, it.quantity))) fail(400, `Số lượng món "${it.name}" không hợp lệ`);
    return { o, it, q };
  });
  for (const { o, it, q } of changes) {
    const wasCancelled = it.status === 'cancelled';
    setItemQty(o, it, q);
    if (wasCancelled && q > 0 && s.status === 'paid') it.status = 'served';
  }
  const gross = totals(s).gross;
  const { discount, amount } = parseDiscount(body, gross);
  s.discount = discount;
  if (s.status === 'paid') { const p = parsePayments(body, gross - amount, s.payments); Object.assign(s, { payments: p.payments, payment_method: p.method }); }
  s.adjustments.push({ at: now(), by: auth.role, reason: String(body.reason || ''), before_total: before, after_total: gross - amount });
  s.bill_version++;
  emit('table-update', { table_number: s.table_number, session_id: s.id });
  return { success: true, bill: detail(s) };
});
route('GET', '/api/reports', ({ query }) => {
  const since = periodStart(query.get('period'));
  const paid = S.sessions.filter((s) => s.status === 'paid' && s.paid_at >= since);
  const orders = S.orders.filter((o) => o.confirmed_at && o.confirmed_at >= since && o.status !== 'cancelled');
  return { period: query.get('period') || 'day', orderCount: orders.length, customerCount: paid.length, revenue: sum(paid, (s) => totals(s).total), billCount: paid.length };
});

// -- menu
route('GET', '/api/menu', menuBody);
route('GET', '/api/menu/all', menuBody);
route('GET', '/api/operations/menu', menuBody);
const needMenu = (id) => S.menu.find((m) => m.id === int(id)) || fail(404, `Không tìm thấy món #${id}`);
route('PUT', '/api/operations/menu/#id/availability', ({ params, body }) => {
  const m = needMenu(params.id);
  const v = body.available ?? body.is_available;
  if (v == null) fail(400, 'Thiếu trạng thái available');
  m.is_available = bool(v) ? 1 : 0;
  emit('menu-availability-update', { id: m.id, menu_item_id: m.id, is_available: m.is_available, available: !!m.is_available });
  return { success: true, item: menuJson(m) };
});
function applyMenu(m, b) {
  if (b.name !== undefined) { if (!String(b.name).trim()) fail(400, 'Tên món không được trống'); m.name = String(b.name).trim(); }
  if (b.price !== undefined) { const p = int(b.price); if (!(p >= 0)) fail(400, 'Giá không hợp lệ'); m.price = p; }
  if (b.category_id !== undefined) { if (!S.categories.some((c) => c.id === int(b.category_id))) fail(400, 'Danh mục không tồn tại'); m.category_id = int(b.category_id); }
  if (b.description !== undefined) m.description = String(b.description || '');
  if (b.variants !== undefined) m.variants = parseVariants(b.variants);
  if (b.is_popular !== undefined) m.is_popular = bool(b.is_popular) ? 1 : 0;
  if (b.is_available !== undefined) m.is_available = bool(b.is_available) ? 1 : 0;
  return m;
}
route('POST', '/api/menu', (c) => {
  for (const k of ['name', 'price', 'category_id']) if (c.body[k] === undefined) fail(400, `Thiếu ${k}`);
  const m = applyMenu({ id: ++S.seq.menu, description: '', image: null, is_available: 1, is_popular: 0, sort_order: S.seq.menu, station: null, variants: [], options: [] }, c.body);
  S.menu.push(m);
  emit('menu-availability-update', { id: m.id, action: 'created' });
  c.status = 201;
  return { success: true, item: menuJson(m) };
});
route('PUT', '/api/menu/#id', ({ params, body }) => {
  const m = applyMenu(needMenu(params.id), body);
  emit('menu-availability-update', { id: m.id, action: 'updated', is_available: m.is_available });
  return { success: true, item: menuJson(m) };
});
route('DELETE', '/api/menu/#id', ({ params }) => {
  const m = needMenu(params.id);
  S.menu.splice(S.menu.indexOf(m), 1);
  emit('menu-availability-update', { id: m.id, action: 'deleted' });
  return { success: true };
});

// -- shifts
route('GET', '/api/shifts/current-opening', () => ({ has_open_shift: !!currentOpening(), opening: currentOpening() }));
route('POST', '/api/shifts/opening', ({ body, auth }) => {
  const cash = int(body.initial_cash ?? 0);
  if (!(cash >= 0)) fail(400, 'Tiền đầu ca không hợp lệ');
  const cfg = shiftConfig(body.shift_id, body.shift_name);
  const prev = currentOpening();
  if (prev) Object.assign(prev, { status: 'replaced', replaced_at: now() });
  const b = branchOf(auth);
  const op = {
    id: 'op' + ++S.seq.opening, branch_id: b.id, shift_id: cfg.id, branch_name: b.name, shift_name: body.shift_name || cfg.name,
    cashier_name: auth.role, opened_by: auth.role, work_date: vnDate(), opened_at: now(), initial_cash: cash, status: 'open', closing_id: null, note: String(body.note || ''),
  };
  S.openings.push(op);
  emit('shift-opened', op, FLOOR_ROOMS);
  return { success: true, opening: op };
});
route('GET', '/api/shifts/closing-preview', ({ query, auth }) => {
  const { f, opening, last } = shiftFigures(auth);
  const cfg = shiftConfig(query.get('shift_id') ?? opening?.shift_id);
  return { ...f, now_vn: vnDateTime(), current_opening: opening, shift: cfg, shifts: S.config.shifts, previous_closing: last };
});
route('POST', '/api/shifts/closing', ({ body, auth }) => {
  const { f, opening } = shiftFigures(auth);
  const actual = int(body.actual_cash_counted ?? 0);
  if (!(actual >= 0)) fail(400, 'Tiền mặt thực đếm không hợp lệ');
  const initial = int(body.initial_cash) > 0 ? int(body.initial_cash) : f.initial_cash;
  const cfg = shiftConfig(body.shift_id ?? opening?.shift_id, body.shift_name);
  const b = branchOf(auth);
  const closing = {
    id: 'cl' + ++S.seq.closing, branch_id: b.id, shift_id: cfg.id, shift_opening_id: opening ? opening.id : null, branch_name: b.name,
    shift_name: body.shift_name || cfg.name, cashier_name: auth.role, closed_by: auth.role, ...f, initial_cash: initial,
    expected_cash: initial + f.cash_amount, actual_cash_counted: actual, cash_difference: actual - (initial + f.cash_amount),
    note: String(body.note || ''), created_at: now(), is_reprint: false,
  };
  S.closings.push(closing);
  if (opening) Object.assign(opening, { status: 'closed', closing_id: closing.id, closed_at: now() });
  emit('shift-closed', closing, FLOOR_ROOMS);
  return { success: true, closing };
});
route('GET', '/api/shifts/closings', () => ({ closings: S.closings.slice().reverse() }));
route('POST', '/api/shifts/closings/:id/reprint', ({ params }) => {
  const cl = S.closings.find((x) => x.id === params.id) || fail(404, `Không tìm thấy phiếu chốt ca ${params.id}`);
  emit('print-shift-closing', { ...cl, is_reprint: true }, FLOOR_ROOMS);
  return { success: true };
});

// -- attendance
route('GET', '/api/pos/attendance/roster', () => {
  const employees = S.employees.map(employeeJson);
  return { employees, totalCount: employees.length, workingCount: employees.filter((e) => e.isWorking).length, serverNow: now(), date: vnDate() };
});
route('POST', '/api/pos/attendance/toggle', ({ body }) => {
  const e = S.employees.find((x) => x.userId === String(body.userId || ''));
  if (!e) fail(404, 'Không tìm thấy nhân viên');
  if (!e.pin) fail(400, `${e.displayName} chưa được cấp mã PIN`);
  if (String(body.pin || '') !== e.pin) fail(403, 'Sai mã PIN, vui lòng thử lại');
  const active = S.attendance.find((r) => r.userId === e.userId && !r.check_out_at);
  let res;
  if (active) {
    Object.assign(active, { check_out_at: now(), worked_minutes: minutesSince(active.check_in_at) });
    res = { action: 'check_out', lateMinutes: active.late_minutes, workedMinutes: active.worked_minutes, message: `${e.displayName} đã tan ca (${active.worked_minutes} phút)` };
  } else {
    const cfg = shiftConfig();
    const start = Date.parse(`${vnDate()}T${cfg.start_time}:00Z`) - VN_MS;
    const late = Math.max(0, Math.floor((Date.now() - start) / 60000));
    S.attendance.push({ id: ++S.seq.attendance, userId: e.userId, check_in_at: now(), check_out_at: null, shift_name: cfg.name, late_minutes: late, worked_minutes: 0 });
    res = { action: 'check_in', lateMinutes: late, workedMinutes: 0, message: `${e.displayName} đã vào ${cfg.name}` };
  }
  emit('attendance-updated', { userId: e.userId, action: res.action });
  return { success: true, userId: e.userId, displayName: e.displayName, position: e.position, ...res };
});

// -- config, app version, crash log
route('GET', '/api/config', ({ auth }) => {
  const b = branchOf(auth);
  return { branch: { ...b }, branches: S.config.branches.map((x) => ({ id: x.id, slug: x.slug, name: x.name })), shifts: S.config.shifts, server_time: now(), currency: 'VND' };
});
route('GET', '/api/app/version', () => {
  const v = S.config.app_version;
  return { version_name: v.version_name, version_code: v.version_code, download_url: `/downloads/${v.file_name}`, changelog: v.changelog, min_supported_version: v.min_supported_version };
});
route('GET', '/downloads/:file', ({ params, res }) => {
  const v = S.config.app_version;
  if (params.file !== v.file_name) fail(404, 'Không tìm thấy tệp');
  const head = Buffer.from(`PK\x03\x04stand-in update package ${v.version_name} (${v.version_code})\n`);
  const data = Buffer.concat([head, Buffer.alloc(64 * 1024 - head.length, 0x2e)]);
  res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': data.length, 'Content-Disposition': `attachment; filename="${v.file_name}"` });
  res.end(data);
}, true);
route('POST', '/api/app/crash-log', ({ body, auth }) => {
  S.crash_logs.push({ ...body, role: auth.role, received_at: now() });
  if (S.crash_logs.length > 200) S.crash_logs.shift();
  return { success: true };
});

// -- test hooks
route('POST', '/__test/expire-tokens', () => { const n = Object.keys(S.tokens).length; S.tokens = {}; return { expired: n }; }, true);
route('GET', '/__test/state', () => S, true);
route('POST', '/__test/reset', () => { reset(); return { success: true }; }, true);
route('POST', '/__test/app-version', ({ body }) => Object.assign(S.config.app_version, body), true); // what GET /api/app/version offers

// ---------------------------------------------------------------- http + socket.io
function sendJson(res, status, body, headers = {}) {
  const data = JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(data), ...headers });
  res.end(data);
}
const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  if (url.pathname.startsWith('/socket.io/')) return; // handled by socket.io
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const c = { req, res, query: url.searchParams, headers: {}, status: 200, body: {} };
    try {
      const r = routes.find((x) => x.method === req.method && x.re.test(url.pathname));
      if (!r) fail(404, `Không có API ${req.method} ${url.pathname}`);
      c.params = url.pathname.match(r.re).groups || {};
      c.auth = authOf(req.headers);
      if (!r.isPublic && !c.auth) fail(401, 'Phiên đăng nhập hết hạn hoặc không có quyền truy cập');
      const raw = Buffer.concat(chunks).toString('utf8').trim();
      if (raw) { try { c.body = JSON.parse(raw) || {}; } catch { fail(400, 'Dữ liệu JSON không hợp lệ'); } }
      const out = r.handler(c);
      if (!res.headersSent) sendJson(res, c.status, out === undefined ? { success: true } : out, c.headers);
    } catch (e) {
      if (!(e instanceof HttpError)) console.error(e);
      sendJson(res, e.status || 500, { error: e instanceof HttpError ? e.message : 'Lỗi máy chủ: ' + e.message });
    }
    if (process.env.LOG) console.log(`${req.method} ${url.pathname} -> ${res.statusCode}`);
  });
});

let io = null;
reset();
io = new Server(server, { cors: { origin: true, credentials: true } });
io.on('connection', (socket) => {
  // The app sends the session token as cookies and { branchSlug } as auth; a stand-in does not refuse sockets.
  socket.data.auth = authOf(socket.handshake.headers);
  for (const room of ALL_ROOMS) socket.on(`join-${room}`, () => socket.join(room));
  socket.on('order-submitted', (p) => {
    const payload = p && typeof p === 'object' ? p : {};
    S.events.push({ event: 'order-submitted (received)', at: now(), payload });
    socket.to(ALL_ROOMS).emit('table-update', { table_number: payload.tableNumber ?? null, session_id: payload.sessionId ?? null, source: 'order-submitted' });
  });
});
server.listen(PORT, HOST, () => console.log(`POS stand-in server listening on http://${HOST}:${PORT}`));
process.on('SIGTERM', () => process.exit(0));
process.on('SIGINT', () => process.exit(0));
