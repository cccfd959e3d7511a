// Stand-in for the courier app's backend, which can't be had here.
// One HTTPS server answers POST /apinternal/ for api.example, backend.example and shop.example,
// and carries socket.io on the same port. All answers are computed from data.json and the state
// kept in memory; the op_* methods let tests change that state and send socket events.

const fs = require('fs');
const path = require('path');
const https = require('https');
const crypto = require('crypto');
const { Server } = require('socket.io');

const HOST = process.env.STUB_HOST || '127.0.0.77';
const PORT = Number(process.env.STUB_PORT || 443);
const DATA_FILE = path.join(__dirname, 'data.json');

const ORDER_FIELDS = ['time', 'date', 'timestamp', 'number', 'status', 'status_color', 'total', 'valuta',
  'filial', 'filial_id', 'point_sale', 'adress', 'adress_for_map', 'adress_filial', 'paytype', 'id',
  'predzakaz', 'client_name', 'client_phone', 'change', 'bond', 'note', 'status_int', 'coords',
  'sotrudnik', 'delvar'];

let data;      // the parsed data file
let orders;    // order id -> order object, as sent to the app
let tokens;    // token -> courier login
let fcm;       // courier login -> list of FCM tokens
let answers;   // couriers_get_gps_answer payloads received

function reset() {
  data = JSON.parse(fs.readFileSync(DATA_FILE, 'utf8'));
  orders = new Map();
  for (const o of data.orders) orders.set(String(o.id), normalize(o));
  tokens = new Map();
  for (const c of data.couriers) if (c.token) tokens.set(c.token, c.login);
  fcm = {};
  answers = [];
}

function str(v) {
  return v === undefined || v === null ? '' : String(v);
}

function pad(n) {
  return String(n).padStart(2, '0');
}

function statusByCode(code) {
  return Object.values(data.statuses).find(s => s.code === Number(code)) || { name: '', color: '#9E9E9E' };
}

// Fills every field the app reads; status, filial name and date/time are derived here.
function normalize(src) {
  const o = {};
  for (const f of ORDER_FIELDS) o[f] = str(src[f]);
  if (o.timestamp === '') o.timestamp = String(Math.floor(Date.now() / 1000));
  const local = new Date((Number(o.timestamp) + data.utc_offset_hours * 3600) * 1000);
  if (o.date === '') o.date = pad(local.getUTCDate()) + '.' + pad(local.getUTCMonth() + 1) + '.' + local.getUTCFullYear();
  if (o.time === '') o.time = pad(local.getUTCHours()) + ':' + pad(local.getUTCMinutes());
  if (o.number === '') o.number = o.id;
  if (o.valuta === '') o.valuta = data.valuta;
  if (o.predzakaz === '') o.predzakaz = '0';
  if (o.status_int === '') o.status_int = String(data.statuses.free.code);
  const status = statusByCode(o.status_int);
  o.status = status.name;
  o.status_color = status.color;
  const filial = data.filials[o.filial_id];
  if (filial) {
    o.filial = filial.name;
    o.adress_filial = filial.adress;
  }
  o.positions = (src.positions || []).map(p => ({
    product_name: str(p.product_name), product_kol: str(p.product_kol), product_price: str(p.product_price),
  }));
  return o;
}

// The same list rules as MainScreen.socketMessageReceived; "" means the order fits the list.
function filialOf(o) {
  return o.filial_id === '' ? 1 : Number(o.filial_id);
}

function courierIds(o) {
  return o.sotrudnik.split(',').filter(s => s !== '').map(Number);
}

function whyNotFree(c, o) {
  if (Number(o.status_int) !== data.statuses.free.code || o.sotrudnik !== '') return 'Заказ уже взят другим курьером';
  if (c.filial > 0 && filialOf(o) !== c.filial) return 'Заказ относится к другому филиалу';
  if (Number(o.delvar) !== 2) return 'Заказ не требует доставки курьером';
  if (Number(c.free_orders_permission) !== 1) return 'Нет доступа к свободным заказам';
  return '';
}

function whyNotActive(c, o, code) {
  if (!courierIds(o).includes(c.id)) return o.sotrudnik === '' ? 'Заказ вам не назначен' : 'Заказ назначен другому курьеру';
  if (c.filial > 0 && filialOf(o) !== c.filial) return 'Заказ относится к другому филиалу';
  if (Number(o.delvar) !== 2) return 'Заказ не требует доставки курьером';
  if (Number(o.status_int) !== code) return 'Заказ в статусе «' + o.status + '»';
  return '';
}

function courierByToken(token) {
  const login = tokens.get(str(token));
  return login === undefined ? null : data.couriers.find(c => c.login === login) || null;
}

function loginAnswer(c, token) {
  const s = data.statuses;
  return {
    result: 'success', token, username: c.name,
    status_free: s.free.name, status_free_int: s.free.code, status_free_color: s.free.color,
    status_active: s.active.name, status_active_int: s.active.code, status_active_color: s.active.color,
    status_completed: s.completed.name, status_completed_int: s.completed.code, status_completed_color: s.completed.color,
    room_id: String(c.room), courier_id: c.id, filial: c.filial, free_orders_permission: Number(c.free_orders_permission),
  };
}

function issueToken(c) {
  const token = c.token || crypto.randomBytes(16).toString('hex');
  tokens.set(token, c.login);
  return token;
}

function error(text) {
  return { result: 'error', error: text };
}

// Socket events: order events go to every courier room.
function allRooms() {
  return [...new Set(data.couriers.map(c => String(c.room)))];
}

function sendOrderEvent(action, o) {
  io.to(allRooms()).emit('message', { action, order: JSON.stringify(o) });
}

// Methods the app calls; each gets the form fields and returns the JSON answer.
const appMethods = {
  authorization(p) {
    if (p.login === undefined) {
      const c = courierByToken(p.token);
      if (!c) return error('wrongToken');
      if (c.blocked) return error('blocked');
      return loginAnswer(c, str(p.token));
    }
    const c = data.couriers.find(c => c.login === p.login);
    if (!c || c.password !== p.password) return error('wrongPassword');
    if (c.blocked) return error('blocked');
    return loginAnswer(c, issueToken(c));
  },

  authorization_demo() {
    const c = data.couriers.find(c => c.login === data.demo_login);
    return loginAnswer(c, issueToken(c));
  },

  get_orders(p, c) {
    const list = (test) => [...orders.values()].filter(o => test(o) === '');
    return {
      result: 'success',
      orders_free: list(o => whyNotFree(c, o)),
      orders_active: list(o => whyNotActive(c, o, data.statuses.active.code)),
      orders_completed: list(o => whyNotActive(c, o, data.statuses.completed.code)),
    };
  },

  take_order_coords(p) {
    const o = orders.get(str(p.order_id));
    if (!o) return error('orderNotFound');
    const coords = data.address_coords[o.adress_for_map] || data.address_coords[o.adress];
    if (!coords) return error('addressNotFound');
    o.coords = coords;
    return { result: 'success', coordinates: coords };
  },

  get_toket_fcm(p, c) {
    const list = fcm[c.login] || (fcm[c.login] = []);
    if (p.token_fcm && !list.includes(p.token_fcm)) list.push(p.token_fcm);
    return { result: 'success' };
  },

  delete_toket_fcm(p, c) {
    fcm[c.login] = (fcm[c.login] || []).filter(t => t !== p.token_fcm);
    return { result: 'success' };
  },

  order_take(p, c) {
    const o = orders.get(str(p.order_id));
    if (!o) return error('Заказ не найден');
    const why = whyNotFree(c, o);
    if (why) return error(why);
    orders.set(o.id, normalize({ ...o, status_int: data.statuses.active.code, sotrudnik: c.id }));
    sendOrderEvent('order_new_status', orders.get(o.id));
    return { result: 'success', order: orders.get(o.id) };
  },

  order_completed(p, c) {
    const o = orders.get(str(p.order_id));
    if (!o) return error('Заказ не найден');
    const why = whyNotActive(c, o, data.statuses.active.code);
    if (why) return error(why);
    orders.set(o.id, normalize({ ...o, status_int: data.statuses.completed.code }));
    sendOrderEvent('order_new_status', orders.get(o.id));
    return { result: 'success', order: orders.get(o.id) };
  },
};

const NO_TOKEN_NEEDED = ['authorization', 'authorization_demo'];

// Operator's methods, for tests: no token, they change state and send events on purpose.
const opMethods = {
  op_save_order(p) {
    let src;
    try {
      src = JSON.parse(p.order);
    } catch (e) {
      return error('badOrderJson');
    }
    if (!src || str(src.id) === '') return error('orderIdMissing');
    const o = normalize(src);
    const action = p.action || (orders.has(o.id) ? 'order_edit_order' : 'order_new_order');
    orders.set(o.id, o);
    sendOrderEvent(action, o);
    return { result: 'success', order: o };
  },

  op_delete_order(p) {
    const o = orders.get(str(p.order_id));
    if (!o) return error('orderNotFound');
    orders.delete(o.id);
    sendOrderEvent('order_delete_order', o);
    return { result: 'success', order: o };
  },

  op_set_paytype(p) {
    const o = orders.get(str(p.order_id));
    if (!o) return error('orderNotFound');
    o.paytype = str(p.paytype);
    sendOrderEvent('order_new_paytype', o);
    return { result: 'success', order: o };
  },

  op_set_permission(p) {
    const c = data.couriers.find(c => c.login === p.login);
    if (!c) return error('courierNotFound');
    c.free_orders_permission = Number(p.permission) === 1 ? 1 : 0;
    io.to(String(c.room)).emit('message', { action: 'set_free_orders_permission', permission_free_orders: c.free_orders_permission });
    return { result: 'success', login: c.login, permission: c.free_orders_permission };
  },

  op_new_order_free() {
    io.to(allRooms()).emit('message', { action: 'new_order_free' });
    return { result: 'success' };
  },

  op_ask_gps(p) {
    const ask = { filials: Number(p.filials || 0), cl: Number(p.cl || 0) };
    io.to(p.room ? [String(p.room)] : allRooms()).emit('couriers_get_gps', ask);
    return { result: 'success', asked: ask };
  },

  op_gps_answers() {
    return { result: 'success', answers };
  },

  op_fcm_tokens() {
    return { result: 'success', fcm_tokens: fcm };
  },

  op_reset() {
    reset();
    return { result: 'success' };
  },
};

function answer(p) {
  const method = str(p.method);
  if (opMethods[method]) return opMethods[method](p);
  if (!appMethods[method]) return error('unknownMethod');
  if (NO_TOKEN_NEEDED.includes(method)) return appMethods[method](p);
  const c = courierByToken(p.token);
  if (!c) return error('wrongToken');
  return appMethods[method](p, c);
}

function send(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body));
}

function handle(req, res) {
  const url = req.url.split('?')[0];
  if (url !== '/apinternal/' && url !== '/apinternal') return send(res, 404, error('notFound'));
  if (req.method !== 'POST') return send(res, 405, error('postOnly'));
  const chunks = [];
  req.on('data', chunk => chunks.push(chunk));
  req.on('end', () => {
    const p = Object.fromEntries(new URLSearchParams(Buffer.concat(chunks).toString('utf8')));
    let body;
    try {
      body = answer(p);
    } catch (e) {
      console.error(e);
      body = error('serverError');
    }
    console.log(new Date().toISOString(), req.headers.host, p.method, '->', body.result, body.error || '');
    send(res, 200, body);
  });
}

reset();

const server = https.createServer({
  key: fs.readFileSync(path.join(__dirname, 'key.pem')),
  cert: fs.readFileSync(path.join(__dirname, 'cert.pem')),
}, handle);  // socket.io takes its own /socket.io/ path before this handler sees it

const io = new Server(server, { allowEIO3: true });

io.on('connection', socket => {
  console.log(new Date().toISOString(), 'socket connected', socket.id);
  socket.on('join', room => {
    socket.join(String(room));
    console.log(new Date().toISOString(), 'socket', socket.id, 'joined', String(room));
  });
  socket.on('couriers_get_gps_answer', payload => {
    answers.push(payload);
  });
});

server.listen(PORT, HOST, () => {
  console.log('courier backend stub on https://' + HOST + ':' + PORT);
});
