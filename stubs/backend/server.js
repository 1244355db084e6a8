// Stand-in for the plug-in's backend, for the gists it reads its URLs from and for Discord's
// webhook endpoint. Settings come from the environment; lines typed on standard input go to a
// channel's sockets: `message CHANNEL AUTHOR TEXT` and `error CHANNEL TEXT`.
'use strict';
const fs       = require('fs');
const https    = require('https');
const readline = require('readline');
const { Server } = require('socket.io');

const socketPort      = Number(process.env.SOCKET_PORT || 3030);
const httpsPort       = Number(process.env.HTTPS_PORT || 443);
const backendUrl      = process.env.BACKEND_URL || `http://127.0.0.1:${socketPort}`;
const botInviteUrl    = process.env.BOT_INVITE_URL;
const protocolVersion = Number(process.env.PROTOCOL_VERSION || 1);

// The gists (https://gist.example/raw/…) and the webhooks (https://discord.com/api/webhooks/…).
const tls = { key: fs.readFileSync(`${__dirname}/key.pem`), cert: fs.readFileSync(`${__dirname}/cert.pem`) };
https.createServer(tls, (req, res) => {
  let body = '';
  req.on('data', (chunk) => (body += chunk));
  req.on('end', () => {
    const hook = req.url.match(/^\/api\/webhooks\/(\d+\/[\w-]+)$/);
    if (req.method === 'POST' && hook) {
      console.log(`webhook ${hook[1]} ${body}`);
      res.writeHead(204).end();
    } else if (req.method === 'GET' && req.url === '/raw/backend-url') {
      res.end(backendUrl);
    } else if (req.method === 'GET' && req.url === '/raw/bot-invite-url' && botInviteUrl) {
      res.end(botInviteUrl);
    } else {
      res.writeHead(404).end();
    }
  });
}).listen(httpsPort, () => console.log(`gists and webhooks on https port ${httpsPort}`));

// The backend: each socket joins the room of its channel.
const ws = new Server(socketPort).of('/ws');
ws.on('connection', (socket) => {
  const { channelId, protocolVersion: version } = socket.handshake.auth;
  socket.join(channelId);
  console.log(`[${channelId}] connected, protocol ${version}`);
  if (Number(version) !== protocolVersion) {
    socket.emit('version_mismatch', { pluginVersion: Number(version), backendVersion: protocolVersion });
  }
  socket.onAny((event, payload) => console.log(`[${channelId}] ${event} ${JSON.stringify(payload)}`));
  socket.on('disconnect', (reason) => console.log(`[${channelId}] disconnected (${reason})`));
});
console.log(`backend on http://127.0.0.1:${socketPort}/ws`);

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  const [kind, channel, ...rest] = line.split(' ');
  if (kind === 'message') ws.to(channel).emit('message', { author: rest[0], content: rest.slice(1).join(' ') });
  else if (kind === 'error') ws.to(channel).emit('error', { message: rest.join(' ') });
  else console.log(`unknown line: ${line}`);
});
