// Stand-in server for the SDK's tests and example: it plays the App Server
// (room credentials over HTTP), the signaling server (socket.io rooms that
// relay "message" events) and the MCU (a fake Peer "MCU" in rooms named
// mcu*, with recording events). It relays no media: offers and candidates
// sent to the MCU are ignored.
//
// Usage: node server.js [--port N]   (or PORT=N; 0 picks a free port)
// Prints "listening on <port>" once listening on 127.0.0.1.
// Set DEBUG_STANDIN=1 to log one line per event to stderr.
'use strict';

const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const log = process.env.DEBUG_STANDIN ? (...a) => console.error('[standin]', ...a) : () => {};

function argPort() {
  const i = process.argv.indexOf('--port');
  if (i >= 0 && process.argv[i + 1] !== undefined) return process.argv[i + 1];
  return process.env.PORT || '0';
}

const sha1 = (s) => crypto.createHash('sha1').update(s).digest('hex');
const randomId = () => crypto.randomBytes(8).toString('hex');

// ---------------------------------------------------------------- App Server

function sendJson(res, status, body) {
  const text = JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}

const fail = (res, status, info) => sendJson(res, status, { success: false, error: status, info });

function appServer(req, res) {
  const url = new URL(req.url, 'http://localhost');
  const parts = url.pathname.split('/').slice(1);
  log('http', req.method, req.url);
  if (req.method !== 'GET' || parts[0] !== 'api') return fail(res, 404, 'Not found: ' + url.pathname);
  if (parts.length !== 5) return fail(res, 400, 'Expected /api/<appKey>/<room>/<start>/<duration>');
  let appKey, room, start, duration;
  try {
    [appKey, room, start, duration] = parts.slice(1).map(decodeURIComponent);
  } catch (e) {
    return fail(res, 400, 'Malformed URL encoding');
  }
  const user = url.searchParams.get('user');
  if (!appKey) return fail(res, 400, 'Empty appKey');
  if (!room) return fail(res, 400, 'Empty room');
  if (isNaN(Date.parse(start))) return fail(res, 400, 'Invalid start date-time: ' + start);
  if (!/^[1-9][0-9]*$/.test(duration)) return fail(res, 400, 'Duration must be a positive integer: ' + duration);
  if (!user) return fail(res, 400, 'Missing user');
  const roomKey = appKey + '_' + room;
  sendJson(res, 200, {
    success: true,
    room_key: roomKey,
    cid: appKey,
    apiOwner: appKey,
    roomCred: sha1(roomKey + '_' + duration + '_' + start),
    start,
    len: Number(duration),
    username: user,
    userCred: sha1(roomKey + '_' + user + '_' + start),
    timeStamp: start,
    ipSigserver: req.socket.localAddress.replace(/^::ffff:/, ''),
    portSigserver: req.socket.localPort,
    protocol: 'http:',
  });
}

// ----------------------------------------------------------------- Signaling

const httpServer = http.createServer(appServer);
const io = new Server(httpServer);

// rid -> { members: Map(peerId -> socket), locked, recordingId }
const rooms = new Map();

const isMcuRoom = (rid) => rid.slice(rid.indexOf('_') + 1).startsWith('mcu');
const send = (socket, msg) => socket.emit('message', typeof msg === 'string' ? msg : JSON.stringify(msg));

function toAll(room, msg) {
  for (const s of room.members.values()) send(s, msg);
}

function toOthers(room, sender, msg) {
  for (const s of room.members.values()) if (s !== sender) send(s, msg);
}

function leave(socket) {
  const { rid, peerId } = socket.data;
  if (!rid) return;
  socket.data = {};
  const room = rooms.get(rid);
  room.members.delete(peerId);
  log('leave', rid, peerId);
  if (room.members.size === 0) rooms.delete(rid);
  else toAll(room, { type: 'bye', mid: peerId, rid });
}

function join(socket, msg) {
  leave(socket);
  const rid = String(msg.rid || '');
  if (!rid) return log('joinRoom without rid dropped');
  const room = rooms.get(rid);
  if (room && room.locked) {
    log('reject (locked)', rid, msg.uid);
    return send(socket, {
      type: 'redirect', rid, action: 'reject', reason: 'locked',
      info: 'Unable to join room as it is locked.',
    });
  }
  const peerId = randomId();
  if (!room) rooms.set(rid, { members: new Map(), locked: false, recordingId: null });
  rooms.get(rid).members.set(peerId, socket);
  socket.data = { rid, peerId };
  log('join', rid, peerId, msg.uid);
  send(socket, { type: 'inRoom', rid, sid: peerId, pc_config: { iceServers: [] } });
}

function recording(socket, room, rid, msg) {
  const event = (extra) => ({ type: 'recordingEvent', ...extra, rid, mid: 'MCU' });
  const id = room.recordingId;
  if (msg.type === 'startRecordingRoom') {
    if (id) return send(socket, event({ action: 'error', recordingId: id, error: 'Recording is already in progress.' }));
    room.recordingId = randomId();
    log('recording on', rid, room.recordingId);
    return toAll(room, event({ action: 'on', recordingId: room.recordingId }));
  }
  if (!id) return send(socket, event({ action: 'error', recordingId: id, error: 'No recording in progress.' }));
  const host = socket.handshake.headers.host || '127.0.0.1:' + httpServer.address().port;
  log('recording off', rid, id);
  toAll(room, event({ action: 'off', recordingId: id }));
  toAll(room, event({
    action: 'url', recordingId: id,
    urls: [{ id: 'mixin', video_url: `http://${host}/recordings/${rid}/${id}.mp4` }],
  }));
  room.recordingId = null;
}

function onMessage(socket, raw) {
  let msg;
  try {
    msg = JSON.parse(raw);
  } catch (e) {
    return log('unparsable message dropped');
  }
  if (!msg || typeof msg !== 'object' || !msg.type) return log('message without type dropped');
  if (msg.type === 'joinRoom') return join(socket, msg);

  const { rid, peerId } = socket.data;
  const room = rid && rooms.get(rid);
  if (!room) return log('message from non-member dropped:', msg.type);
  const mcu = isMcuRoom(rid);
  log('message', rid, peerId, msg.type, msg.target ? '-> ' + msg.target : '');

  if (msg.type === 'startRecordingRoom' || msg.type === 'stopRecordingRoom') {
    return mcu ? recording(socket, room, rid, msg) : undefined;
  }
  if (msg.type === 'roomLockEvent') room.locked = !!msg.lock;

  if (msg.target !== undefined && msg.target !== null) {
    const target = room.members.get(msg.target);
    if (target) send(target, raw);
  } else {
    toOthers(room, socket, raw);
  }

  // A "group" carries messages as JSON strings; the MCU looks into it for "enter".
  const entered = msg.type === 'group'
    ? (msg.lists || []).map((m) => { try { return JSON.parse(m); } catch (e) { return {}; } })
    : [msg];
  for (const entry of entered) {
    if (mcu && entry.type === 'enter') welcomeFromMcu(socket, rid, entry);
  }
}

function welcomeFromMcu(socket, rid, msg) {
  send(socket, {
    type: 'welcome', mid: 'MCU', rid, target: msg.mid, weight: -1,
    enableDataChannel: false, enableIceRestart: false, receiveOnly: true,
    agent: 'MCU', version: '0', os: 'node',
    userInfo: {
      settings: { audio: false, video: false },
      mediaStatus: { audioMuted: true, videoMuted: true },
      userData: 'MCU',
    },
  });
}

io.on('connection', (socket) => {
  log('connect', socket.id);
  socket.on('message', (payload) => onMessage(socket, payload));
  socket.on('disconnect', () => {
    log('disconnect', socket.id);
    leave(socket);
  });
});

httpServer.listen(Number(argPort()), '127.0.0.1', () => {
  console.log('listening on ' + httpServer.address().port);
});
