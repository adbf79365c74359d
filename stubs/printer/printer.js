// Stand-in for a LAN kitchen printer (raw TCP, port-9100 style), used for development and tests only.
// Every connection's bytes are saved to one file in the output folder, and one line is printed:
//   <file> <count> bytes
// Usage: node stubs/printer/printer.js [port] [outDir]   (or PRINTER_PORT / PRINTER_OUT; defaults 9100 and
// stubs/printer/out). Binds 127.0.0.1 unless PRINTER_HOST is set. Node built-ins only.
'use strict';
const net = require('net');
const fs = require('fs');
const path = require('path');

const port = Number(process.argv[2] || process.env.PRINTER_PORT || 9100);
const outDir = path.resolve(process.argv[3] || process.env.PRINTER_OUT || path.join(__dirname, 'out'));
const host = process.env.PRINTER_HOST || '127.0.0.1';
fs.mkdirSync(outDir, { recursive: true });

let seq = 0;
const server = net.createServer((sock) => {
  const chunks = [];
  let saved = false;
  const save = () => {
    if (saved) return;
    saved = true;
    const data = Buffer.concat(chunks);
    const stamp = new Date().toISOString().replace(/[:.]/g, '-');
    const file = path.join(outDir, `job-${stamp}-${String(++seq).padStart(4, '0')}.bin`);
    fs.writeFileSync(file, data);
    console.log(`${file} ${data.length} bytes`);
  };
  sock.on('data', (c) => chunks.push(c));
  sock.on('end', save); // the client half-closed: it sent everything
  sock.on('close', save);
  sock.on('error', () => {}); // a reset still saves what arrived, on 'close'
  sock.setTimeout(10000, () => sock.destroy()); // a client that never closes
});
server.listen(port, host, () => console.log(`printer stand-in listening on ${host}:${port}, saving to ${outDir}`));
process.on('SIGTERM', () => process.exit(0));
process.on('SIGINT', () => process.exit(0));
