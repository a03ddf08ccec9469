-- Sample data of the examples and the tests: orders and their items.
DROP TABLE IF EXISTS item_options;
DROP TABLE IF EXISTS order_items;
DROP TABLE IF EXISTS orders;
CREATE TABLE orders (
  order_id INT PRIMARY KEY,
  customer VARCHAR(40) NOT NULL,
  order_date DATE,
  created_at TIMESTAMP,
  total DECIMAL(10, 2),
  note VARCHAR(100)
);
CREATE TABLE order_items (
  item_id INT PRIMARY KEY,
  order_id INT,
  product VARCHAR(40),
  qty INT,
  price DECIMAL(10, 2)
);
CREATE TABLE item_options (
  item_id INT,
  name VARCHAR(40)
);
INSERT INTO orders VALUES
  (1, 'Alice', DATE '2024-01-15', TIMESTAMP '2024-01-15 10:30:00', 30.50, 'gift'),
  (2, 'Bob', DATE '2024-02-01', TIMESTAMP '2024-02-01 08:00:00', 12.00, NULL),
  (3, 'Carol', DATE '2024-03-10', TIMESTAMP '2024-03-10 17:45:30', 0.99, 'no items');
-- Item 10 belongs to no order and is skipped by the nested export.
INSERT INTO order_items VALUES
  (10, 0, 'Orphan', 1, 1.00),
  (11, 1, 'Pen', 2, 2.50),
  (12, 1, 'Notebook', 1, 25.50),
  (21, 2, 'Ink', 3, 4.00);
INSERT INTO item_options VALUES (11, 'blue'), (11, 'gift wrap'), (21, 'black');
